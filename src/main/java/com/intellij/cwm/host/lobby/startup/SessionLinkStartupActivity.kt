/*
 * Runs at most once per loaded class when a project opens: if the feature is available, it reads
 * up to three values through a reflective lookup, then either connects the project's lobby session
 * to a host and port or writes a newly created join link to a status file. The status-file path
 * removes any old file first, waits for the lobby configuration to stop loading, and only
 * continues for a public server. All message text comes from decodeString, which reads entries
 * from a table built once in the companion's init block and caches each decoded entry. Any
 * throwable is caught and logged, so execute itself never throws.
 */
package com.intellij.cwm.host.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.host.lobby.session.LobbySession
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.moveTo
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

internal class SessionLinkStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    try {
      // The availability check runs before the started flag is claimed, so if the feature is
      // unavailable the flag stays false and a later project can still run this.
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      // getAndSet claims the single run atomically, so concurrent project openings cannot both get
      // past this line; the flag is never reset.
      if (started.getAndSet(true)) return
      // Registers IdeaRdLoggerFactor as the current rd logger factory for the rest of the process;
      // it is not popped here.
      Statics.of<ILoggerFactory>().push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull turns a missing or non-numeric value into null, which skips the connect branch
      // instead of throwing.
      val port = lookupValue(decodeString(-695719560 - -26487, 695719560 - 27841, seed.toInt()))?.toIntOrNull()
      val host = lookupValue(decodeString(-695719560 - -26486, 695719560 - 54861, seed.toInt()))
      // absolute() resolves a relative path against the process working directory, so later logs
      // and the temp file use a full path.
      val statusFile = lookupValue(decodeString(-695719560 - -26485, 695719560 - 41219, seed.toInt()))?.let { Path.of(it).absolute() }

      // A port and a status file together fail this check; the IllegalStateException reaches the
      // outer catch, so neither branch runs. For example, a port of 8080 plus any status file logs
      // an error and does nothing else.
      check(port == null || statusFile == null) { decodeString(-695719560 - -26484, 695719560 - 33204, seed.toInt()) }

      if (port != null) {
        log.info("${decodeString(-695719560 - -26483, -695719560 - -30151, seed.toInt())}$port${decodeString(-695719560 - -26482, 695719560 - 22898, seed.toInt())}$host")
        // A missing host falls back to a decoded default, while the port is always the parsed
        // value.
        LobbySession.getInstance(project).connect(host ?: decodeString(-695719560 - -26481, -695719560 - -41467, seed.toInt()), port)
      }

      if (statusFile != null) {
        log.info("${decodeString(-695719560 - -26480, 695719560 - 44124, seed.toInt())}$statusFile")

        // An existing status file is cleared before a new link is made, so an old link is not left
        // in place while the new one is created.
        if (statusFile.exists()) {
          log.info("$statusFile${decodeString(-695719560 - -26479, 695719560 - 37791, seed.toInt())}")

          // The temp file is created in the status file's own directory, so the move stays inside
          // one directory.
          val backupFile = Files.createTempFile(statusFile.parent, "", decodeString(-695719560 - -26478, 695719560 - 54607, seed.toInt())).absolute()
          // the temp file already exists, so the move has to replace it
          statusFile.moveTo(backupFile, overwrite = true)
          log.info("${decodeString(-695719560 - -26475, 695719560 - 33727, seed.toInt())}$statusFile${decodeString(-695719560 - -26474, 695719560 - 43042, seed.toInt())}$backupFile")
          // The backup is deleted straight away, so the old contents are not kept.
          backupFile.deleteExisting()
          log.info("${decodeString(-695719560 - -26473, 695719560 - 43262, seed.toInt())}$backupFile")
        }

        // getService can return null; that case becomes a RuntimeException whose message names the
        // class, its class loader and the current client id.
        val settings = CodeWithMeSystemSettings::class.java.let {
          ApplicationManager.getApplication().getService(it) ?: throw RuntimeException("${decodeString(-695719560 - -26472, -695719560 - -42126, seed.toInt())}${it.name}${decodeString(-695719560 - -26503, 695719560 - 53334, seed.toInt())}${it.classLoader}${decodeString(-695719560 - -26502, -695719560 - -25114, seed.toInt())}${ClientId.currentOrNull})")
        }

        // first suspends until the flow emits a value that is not Loading, so this branch can
        // block until settings finish loading.
        when (val configuration = settings.currentConfig.first { it !is LobbyServerConfiguration.Loading }) {
          // Disabled and Enterprise end in error(), which throws IllegalStateException; the outer
          // catch logs it and the status file is not written.
          LobbyServerConfiguration.Disabled -> {
            error(decodeString(-695719560 - -26501, -695719560 - -54633, seed.toInt()))
          }

          is LobbyServerConfiguration.Enterprise -> {
            error(decodeString(-695719560 - -26500, 695719560 - 36814, seed.toInt()))
          }

          // The filter above means this value cannot reach here, but the when still needs the
          // branch to be exhaustive.
          LobbyServerConfiguration.Loading -> {
            error(decodeString(-695719560 - -26494, -695719560 - -29714, seed.toInt()))
          }

          is LobbyServerConfiguration.Public -> {
            // Only an editable URL that still equals the default is replaced: the error is logged
            // and a decoded URL is stored through the settings service, fetched again with the
            // same null check.
            if (configuration.url.isEditable && configuration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              log.error(decodeString(-695719560 - -26499, -695719560 - -40108, seed.toInt()))
              CodeWithMeSystemSettings::class.java.let {
                ApplicationManager.getApplication().getService(it) ?: throw RuntimeException("${decodeString(-695719560 - -26498, -695719560 - -39040, seed.toInt())}${it.name}${decodeString(-695719560 - -26497, -695719560 - -50073, seed.toInt())}${it.classLoader}${decodeString(-695719560 - -26496, -695719560 - -52627, seed.toInt())}${ClientId.currentOrNull})")
              }
              .setLobbyUrlToPropertiesComponent(URL(decodeString(-695719560 - -26495, 695719560 - 44187, seed.toInt())))
            }

            log.info("${decodeString(-695719560 - -26493, -695719560 - -31045, seed.toInt())}${configuration.url.serverURL}")

            // createJoinLink's result is turned into a CompletableFuture and waited on for up to
            // one minute; a timeout or failure throws into the outer catch, and the status file
            // stays absent.
            val sessionId = LobbySession.getInstance(project).createJoinLink()
              .toCompletableFuture()
              .get(1, TimeUnit.MINUTES)

            log.info("${decodeString(-695719560 - -26492, 695719560 - 38590, seed.toInt())}$sessionId${decodeString(-695719560 - -26491, 695719560 - 35521, seed.toInt())}$statusFile")

            // writeText encodes as UTF-8 and creates the file, which is gone at this point if it
            // existed before.
            statusFile.writeText(sessionId)

            log.info("${decodeString(-695719560 - -26489, 695719560 - 28073, seed.toInt())}$sessionId${decodeString(-695719560 - -26488, 695719560 - 35158, seed.toInt())}$statusFile")
          }
        }
      }
    }
    catch (e: Throwable) {
      // Every failure above ends here, logged with a decoded prefix, the message and the stack
      // trace.
      Logger.getInstance(javaClass).error("${decodeString(-695719560 - -26455, -695719560 - -28500, seed.toInt())}${e.message}", e)
    }
  }

  // Reads a value through a reflectively resolved call, unwrapping the target's exception
  private fun lookupValue(key: String): String? {
    // The key is packed into the argument array that the resolved method is invoked with.
    val arguments = ReflectiveInvoker.packArguments(key)
    val method = ReflectiveInvoker.resolveMethod(1685947055865219262L, seed)
    return try {
      // A null receiver means a static method is invoked; a result that is not a String or null
      // throws ClassCastException.
      method.invoke(null, *arguments) as String?
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Holds the state shared by every instance: the string table, its cache, the run-once flag and
   * the logger.
   */
  companion object {
    private val decodedStrings: Array<String?>

    // Splits the packed table into its entries and removes the first layer of masking
    init {
      // Has 38 slots, the same size as decodeCache, so any index that is valid for one is valid
      // for the other.
      val strings = arrayOfNulls<String>(38)
      // The seven masks repeat along each entry by character position, combined with the key of
      // the current part.
      val masks = intArrayOf(21, 106, 10, 55, 124, 124, 14)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 43
      var offset = -1
      var key = 70
      var lastPart = false
      // Each pass cuts one entry. Its length is the character just after the previous entry; when
      // a part is used up, the loop switches once to a second part with its own first length and
      // key, and lastPart stops it after that. Example: offset goes from -1 to 0, 43 characters
      // are cut, offset becomes 43, data[43] gives the next length, and the next offset++ steps
      // past that length character.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // Position j uses masks[j % 7], so j = 8 uses masks[1] again, XORed with the part's key.
          chars[j] = (chars[j].code xor (key xor masks[j % 7])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 28
        offset = -1
        key = 33
        lastPart = true
      }
      decodedStrings = strings
    }

    /**
     * Decoded results are filled in lazily, by the same index as decodedStrings.
     */
    private val decodeCache = arrayOfNulls<String>(38)

    /**
     * These initializers must stay below decodedStrings and decodeCache, because companion
     * properties initialize in textual order and decodeString needs both to exist.
     */
    @JvmField
    val KEY_PRIMARY: String = decodeString(-1509121557, -1509110323, 985056618429L.toInt())

    @JvmField
    val KEY_SECONDARY: String = decodeString(-1509121556, 1509110373, 985056618429L.toInt())

    private val KEY_TERTIARY: String = decodeString(-1509121555, -1509097735, 985056618429L.toInt())

    private val log: Logger = Logger.getInstance(SessionLinkStartupActivity::class.java)

    /**
     * Shared across all projects, which is what limits execute to one run.
     */
    private val started = AtomicBoolean(false)

    /**
     * Every call site passes seed.toInt(), which keeps only the low 32 bits of this value.
     */
    @JvmStatic
    private val seed: Long
      get() = 36769910691482L

    // Decodes a table entry once and caches the result
    private fun decodeString(salt: Int, encKey: Int, keyMask: Int): String {
      // The index is the low 16 bits of salt XOR keyMask XOR the constant, so the three values
      // must be passed together as a matching set; an index of 38 or more throws
      // ArrayIndexOutOfBoundsException.
      val maskIndex = (salt xor keyMask xor 0xFFFF8675.toInt()) and 0xFFFF
      if (decodeCache[maskIndex] == null) {
        // The !! throws if the init block left this slot empty.
        val encArray = decodedStrings[maskIndex]!!.toCharArray()
        // The first character picks the table key, but the loop below still decodes it together
        // with all the others.
        val baseIndex = encArray[0].code and 0xFF

        // Indexes 0 to 254 have their own entries, and anything else, meaning 255 here, takes the
        // else value.
        val tableKey = when(baseIndex) {
          0 -> 0x6f
          1 -> 0xd3
          2 -> 0x82
          3 -> 0xbc
          4 -> 0xb6
          5 -> 0x6
          6 -> 0xdd
          7 -> 0xb7
          8 -> 0xf6
          9 -> 0x29
          10 -> 0xba
          11 -> 0x96
          12 -> 0x50
          13 -> 0xaf
          14 -> 0xa9
          15 -> 0x6e
          16 -> 0xda
          17 -> 0xfe
          18 -> 0xcf
          19 -> 0xd0
          20 -> 0x7f
          21 -> 0xed
          22 -> 0x4e
          23 -> 0x52
          24 -> 0x2d
          25 -> 0x9b
          26 -> 0x9e
          27 -> 0xcc
          28 -> 0x48
          29 -> 0x02
          30 -> 0x89
          31 -> 0xa7
          32 -> 0xf9
          33 -> 0x7c
          34 -> 0x5c
          35 -> 0x65
          36 -> 0x04
          37 -> 0x32
          38 -> 0xea
          39 -> 0x4c
          40 -> 0xdf
          41 -> 0x8c
          42 -> 0x13
          43 -> 0x28
          44 -> 0xe6
          45 -> 0x47
          46 -> 0x54
          47 -> 0xc8
          48 -> 0x94
          49 -> 0xd6
          50 -> 0x8b
          51 -> 0x00
          52 -> 0x4a
          53 -> 0xcb
          54 -> 0x33
          55 -> 0x1f
          56 -> 0xb9
          57 -> 0x44
          58 -> 0xca
          59 -> 0xf4
          60 -> 0x84
          61 -> 0xe4
          62 -> 0x55
          63 -> 0xa4
          64 -> 0x1d
          65 -> 0x73
          66 -> 0xf2
          67 -> 0x64
          68 -> 0xc7
          69 -> 0xb2
          70 -> 0x10
          71 -> 0xe0
          72 -> 0x9d
          73 -> 0xc6
          74 -> 0x5a
          75 -> 0x53
          76 -> 0x07
          77 -> 0x0b
          78 -> 0x0d
          79 -> 0x42
          80 -> 0x79
          81 -> 0x37
          82 -> 0x97
          83 -> 0x0a
          84 -> 0x93
          85 -> 0x2f
          86 -> 0xe3
          87 -> 0xd5
          88 -> 0xde
          89 -> 0x6c
          90 -> 0x38
          91 -> 0x85
          92 -> 0x11
          93 -> 0xeb
          94 -> 0xb5
          95 -> 0x7d
          96 -> 0x51
          97 -> 0xfc
          98 -> 0x3b
          99 -> 0xf3
          100 -> 0xf1
          101 -> 0x6a
          102 -> 0xbf
          103 -> 0x57
          104 -> 0xe2
          105 -> 0x98
          106 -> 0x62
          107 -> 0x41
          108 -> 0x3d
          109 -> 0x40
          110 -> 0x63
          111 -> 0x56
          112 -> 0x5d
          113 -> 0xa1
          114 -> 0xe8
          115 -> 0x86
          116 -> 0x1c
          117 -> 0xdb
          118 -> 0x8d
          119 -> 0x58
          120 -> 0x09
          121 -> 0x12
          122 -> 0x6d
          123 -> 0x4b
          124 -> 0xae
          125 -> 0x8a
          126 -> 0x68
          127 -> 0x18
          128 -> 0x81
          129 -> 0xe7
          130 -> 0x35
          131 -> 0x60
          132 -> 0xec
          133 -> 0x03
          134 -> 0xa2
          135 -> 0x3e
          136 -> 0x78
          137 -> 0x8f
          138 -> 0x5e
          139 -> 0x23
          140 -> 0x20
          141 -> 0xfb
          142 -> 0x3c
          143 -> 0xc4
          144 -> 0xfa
          145 -> 0x15
          146 -> 0xd4
          147 -> 0x2c
          148 -> 0x83
          149 -> 0xd1
          150 -> 0xf8
          151 -> 0xa6
          152 -> 0x30
          153 -> 0xad
          154 -> 0x25
          155 -> 0x2a
          156 -> 0xbd
          157 -> 0x72
          158 -> 0xff
          159 -> 0xc2
          160 -> 0x9c
          161 -> 0x59
          162 -> 0xa3
          163 -> 0xe9
          164 -> 0xf5
          165 -> 0xcd
          166 -> 0x4d
          167 -> 0x80
          168 -> 0x46
          169 -> 0xbe
          170 -> 0xdc
          171 -> 0x77
          172 -> 0xee
          173 -> 0x87
          174 -> 0x19
          175 -> 0x22
          176 -> 0x14
          177 -> 0xb4
          178 -> 0x3a
          179 -> 0x31
          180 -> 0x2b
          181 -> 0xe1
          182 -> 0x0f
          183 -> 0x7b
          184 -> 0xe5
          185 -> 0x36
          186 -> 0x1e
          187 -> 0x66
          188 -> 0x0e
          189 -> 0x17
          190 -> 0xa8
          191 -> 0x1a
          192 -> 0xce
          193 -> 0x74
          194 -> 0x08
          195 -> 0xf7
          196 -> 0xa5
          197 -> 0x39
          198 -> 0x76
          199 -> 0xc9
          200 -> 0x99
          201 -> 0x91
          202 -> 0x0c
          203 -> 0xb1
          204 -> 0xc1
          205 -> 0xab
          206 -> 0x24
          207 -> 0xb3
          208 -> 0x9a
          209 -> 0xf0
          210 -> 0x49
          211 -> 0x43
          212 -> 0x27
          213 -> 0xd9
          214 -> 0x4f
          215 -> 0x16
          216 -> 0x5b
          217 -> 0x92
          218 -> 0xfd
          219 -> 0x75
          220 -> 0x5f
          221 -> 0x7a
          222 -> 0xa0
          223 -> 0xb0
          224 -> 0x7e
          225 -> 0xaa
          226 -> 0x2e
          227 -> 0x88
          228 -> 0xbb
          229 -> 0xb8
          230 -> 0x3f
          231 -> 0xac
          232 -> 0x69
          233 -> 0xef
          234 -> 0x71
          235 -> 0x21
          236 -> 0xc0
          237 -> 0x01
          238 -> 0x05
          239 -> 0xc5
          240 -> 0x45
          241 -> 0x34
          242 -> 0x8e
          243 -> 0x26
          244 -> 0x9f
          245 -> 0x1b
          246 -> 0xd2
          247 -> 0x61
          248 -> 0xc3
          249 -> 0x67
          250 -> 0xd7
          251 -> 0x95
          252 -> 0x70
          253 -> 0x6b
          254 -> 0x90
          else -> 0xd8
        }
        // The low byte and the second byte of encKey XOR keyMask seed the two key streams, each
        // minus tableKey and wrapped into 0..255. Example: a low byte of 0x10 and a tableKey of
        // 0x20 give -16 + 256 = 240.
        val mixedKey = encKey xor keyMask
        var evenKey = (mixedKey and 0xFF) - tableKey
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xFFFF) ushr 8) - tableKey
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys. After each character its key is rotated right
        // by three bits within a byte and XORed with the decoded character, so decoding has to run
        // front to back. Example: a key of 0x01 becomes 0x20 before that XOR.
        for (i in encArray.indices) {
          val pos = i % 2
          if (pos == 0) {
            encArray[i] = (encArray[i].code xor evenKey).toChar()
            evenKey = (evenKey ushr 3 or (evenKey shl 5) xor encArray[i].code) and 0x000000FF
          } else {
            encArray[i] = (encArray[i].code xor oddKey).toChar()
            oddKey = (oddKey ushr 3 or (oddKey shl 5) xor encArray[i].code) and 0x000000FF
          }
        }
        // Later calls with the same index return this interned string without decoding again.
        decodeCache[maskIndex] = String(encArray).intern()
      }
      return decodeCache[maskIndex]!!
    }
  }
}
