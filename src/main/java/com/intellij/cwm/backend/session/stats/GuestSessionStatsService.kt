/*
 * Reports a guest's connect and disconnect events for a shared project session, both to a remote
 * stats reporter taken from the join link data and to the local lifecycle usage collector.
 * startSessionStats must run first: it captures the session id, connection, transport and reporter
 * into fields, then sends the connect report on an IO coroutine and resets the connection start
 * time. sendSessionStats later reads those fields, computes the duration and disconnect reason at
 * once, and sends the disconnect report and usage event in a background child coroutine. Every log
 * message comes from a small encoded string table that decrypt decodes once per entry and caches
 * in the companion object.
 */
package com.intellij.cwm.backend.session.stats

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.common.ClientMonikers
import com.intellij.cwm.backend.common.RdTransportType
import com.intellij.cwm.backend.common.SessionStatsReporter
import com.intellij.cwm.backend.session.connection.SessionConnectionService
import com.intellij.cwm.backend.session.join.RemoteJoinLinkData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClosedConnectionState
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.auth.AuthorizedConnection
import com.intellij.platform.split.connection.impl.transport.client.ClientTransport
import com.jetbrains.codeWithMe.auth.ClientAuthRequest
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance serves a single client project session, and every report it sends runs in the given
 * coroutine scope. A missing reporter, transport or session id is logged and that report is
 * skipped, so the session itself is never interrupted.
 */
class GuestSessionStatsService(private val clientSession: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  /**
   * Set from the current connection in startSessionStats and read again by the disconnect path and
   * logConnect; setTransport lets callers replace it.
   */
  private var transport: ClientTransport? = null
  private var sessionId: String? = null
  /**
   * Non-null only when the join link data is RemoteJoinLinkData and exposes a stats reporter;
   * otherwise both remote reports are skipped.
   */
  private var rdProxy: SessionStatsReporter? = null
  /**
   * Kept so the disconnect path can still read its state and authorization after the channel has
   * moved on; sendSessionStats assumes it was set.
   */
  private var connection: SplitConnection? = null
  /**
   * Starts at construction time but is overwritten after the connect report finishes, so the
   * reported duration counts from then, retries included.
   */
  private var connectedAt: Long = System.currentTimeMillis()

  fun getTransport() = transport
  fun setTransport(transport: ClientTransport?) {
    this.transport = transport
  }

  fun startSessionStats() {
    val connectionManager = SessionConnectionService.getInstance(clientSession.project).connectionManager()
    val clientChannel = connectionManager.channels().forClient(clientSession.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)
    // Captured now because sendSessionStats needs it later and refuses to report without it.
    sessionId = joinLinkManager.currentSessionId
    connection = clientChannel.connectionSource().currentConnection()

    transport = connection?.transport()

    rdProxy = (joinLinkManager.joinLinkData as? RemoteJoinLinkData)?.remoteSessionInfo()?.statsReporter()
    // A missing reporter is only an error in a normal product run; running from sources or inside
    // integration tests stays silent.
    if (rdProxy == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        if (!ApplicationManagerEx.isInIntegrationTest()) {
          LOG.error(decrypt(971804858, -971807470, 50288800254644L.toInt()))
        }
      }
    }

    // The three steps run in order: connectedAt is reset only after the remote report and usage
    // event have both been attempted.
    scope.launch(Dispatchers.IO) {
      connectForSessionStats(connectionManager)
      logConnect()
      connectedAt = System.currentTimeMillis()
    }
  }

  private suspend fun connectForSessionStats(connectionManager: BackendConnectionManager) {
    try {
      val clientChannel = connectionManager.channels().forClient(clientSession.clientId)
      // Reads the connection afresh here rather than using the field, so the report reflects the
      // connection current when the coroutine runs.
      val currentConnection = clientChannel.connectionSource().currentConnection()
      val transport = currentConnection.transport() ?: run {
        LOG.error(decrypt(1740727567, 1740714813, 127923860193034L.toInt()))
        return
      }
      // Moniker and user subject stay null unless the connection is authorized and its request is
      // a ClientAuthRequest; the report still goes out with nulls.
      val authRequest = (currentConnection as? AuthorizedConnection)?.authorization()?.request() as? ClientAuthRequest
      val connectedClientMoniker = authRequest?.let { ClientMonikers.monikerHash(it) }
      val connectedUserSubject = authRequest?.userSubject()
      val clientInfo = connectionManager.clientInfo(transport)
      connectWithRetry(transport.transportType(),
                       clientInfo.anonymizedInstallId(),
                       connectedClientMoniker,
                       connectedUserSubject)
    }
    catch (e: CancellationException) {
      // Rethrown so cancelling the scope still stops the coroutine instead of being swallowed by
      // the catch below.
      throw e
    }
    catch (t: Throwable) {
      // Any other failure, including one left after all retries, only produces a warning, so
      // logConnect still runs afterwards.
      LOG.warn(decrypt(1740727564, 1740705326, 127923860193034L.toInt()) + t.message, t)
    }
  }

  private suspend fun disconnectForSessionStats(connectionManager: BackendConnectionManager,
                                                clientConnectionDurationInMillis: Long,
                                                disconnectReason: String) {
    try {
      // Uses the transport stored at start rather than the live connection, because at disconnect
      // time the channel may no longer hold it.
      val transport = transport ?: run {
        LOG.error(decrypt(-1629225390, 1629253164, 112022966248536L.toInt()))
        return
      }
      // Auth data comes from the stored connection, matching the values sent in the connect
      // report.
      val authRequest = (connection as? AuthorizedConnection)?.authorization()?.request() as? ClientAuthRequest
      val disconnectedClientMoniker = authRequest?.let { ClientMonikers.monikerHash(it) }
      val disconnectedUserSubject = authRequest?.userSubject()
      val clientInfo = connectionManager.clientInfo(transport)
      disconnectWithRetry(transport.transportType(),
                          clientInfo.anonymizedInstallId(),
                          clientConnectionDurationInMillis,
                          disconnectedClientMoniker,
                          disconnectReason,
                          disconnectedUserSubject)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      // Failures end as warnings, so logDisconnect in the same coroutine still runs.
      LOG.warn(decrypt(-1629225389, -1629241156, 112022966248536L.toInt()) + t.message, t)
    }
  }

  private fun logConnect() {
    try {
      // Counts every guest session open in the project at this moment, not only this client.
      val guestCount = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val permissions = CwmSharedPermissionManager.getInstance(clientSession.project).getClientPermissionModel(clientSession)
      // A null session id here or a null transport below throws inside the try, so the usage event
      // is dropped and only a warning is logged.
      val currentSessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(currentSessionId, clientSession.clientId,
                                                                                      guestCount, permissions.toStatisticsData(),
                                                                                      transport!!.transportType(),
                                                                                      AppMode.isRemoteDevHost())
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(789155091, -789178400, 102636044310291L.toInt()) + t.message, t)
    }
  }

  private fun logDisconnect(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId: String) {
    try {
      // Integer division truncates to whole minutes: 179999 ms gives 179 s, then 2 minutes.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId,
                                                                                         ClientId(user.userId.clientIdValue),
                                                                                         currentGuests,
                                                                                         clientConnectionDurationInMinutes)
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-881113457, 881108642, 90723475299470L.toInt()) + t.message, t)
    }
  }

  private suspend fun connectWithRetry(transportType: TransportType,
                                       clientAnonymizedInstallId: String,
                                       connectedClientMoniker: String?,
                                       connectedUserSubject: String?) {
    // Without a reporter this returns before any retry is attempted, logging only in normal
    // product runs.
    rdProxy ?: run {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(1219670971, 1219660256, 25450756532665L.toInt()))
      }
      return
    }
    // The reporter call is wrapped in withExponentialRetry with the arguments 2.0 and 3; the !!
    // relies on the null check above.
    withExponentialRetry(2.0, 3) {
      rdProxy!!.reportConnected(transportType.toTransportTypeRd(),
                                clientAnonymizedInstallId,
                                connectedClientMoniker,
                                connectedUserSubject)
    }
  }

  // Note that durationInMillis must be computed at the best approximation of the disconnect event,
  // not where this method happens to be called.
  private suspend fun disconnectWithRetry(transportType: TransportType,
                                          clientAnonymizedInstallId: String,
                                          clientConnectionDurationInMillis: Long,
                                          disconnectedClientMoniker: String?,
                                          disconnectReason: String,
                                          disconnectedUserSubject: String?) {
    // Same early return as the connect path when no reporter was found at start.
    rdProxy ?: run {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(-1313665808, -1313640974, 69618438559475L.toInt()))
      }
      return
    }
    // Retried the same way as the connect report.
    withExponentialRetry(2.0, 3) {
      rdProxy!!.reportDisconnected(transportType.toTransportTypeRd(),
                                   clientConnectionDurationInMillis,
                                   disconnectReason,
                                   clientAnonymizedInstallId,
                                   disconnectedClientMoniker,
                                   disconnectedUserSubject)
    }
  }

  fun sendSessionStats() {
    val connectionManager = SessionConnectionService.getInstance(clientSession.project).connectionManager()
    // The reason is one of two table entries, chosen by whether the connection state is already
    // ClosedConnectionState; connection must have been set by startSessionStats.
    val disconnectReason =
      if (connection!!.state().value is ClosedConnectionState) decrypt(-803914927, -803912984, 64137550553438L.toInt())
      else decrypt(-803914922, 803908876, 64137550553438L.toInt())
    // Duration, guest count and user are all captured synchronously before launching, so the
    // values reflect the disconnect moment rather than when the coroutine runs.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - connectedAt
    val guestCount = clientSession.project.service<GuestCountService>().guestCount()
    val user = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)
    val sessionId = sessionId ?: run {
      // Without a session id neither the remote report nor the usage event is sent.
      LOG.error(decrypt(-803914921, 803927195, 64137550553438L.toInt()))
      return
    }
    // The remote disconnect report is attempted before the usage event, and both run in the same
    // child coroutine.
    scope.launchChildBackground {
      disconnectForSessionStats(connectionManager, clientConnectionDurationInMillis, disconnectReason)
      logDisconnect(clientConnectionDurationInMillis, guestCount, user, sessionId)
    }
  }

  companion object {
    /**
     * Holds the 17 still-encoded entries produced by the init block; decrypt copies an entry
     * before decoding it, so these stay encoded.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries, parallel to encryptedStrings and filled lazily by decrypt.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the obfuscated string table read by decrypt()
    init {
      // Each decoded chunk is stored in the next free slot, up to 17 entries.
      val unpacked = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 14
      var position = -1
      var mask = 3
      var lastPart = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Every character is XORed with the pass mask combined with chunkMask of its position
          // modulo 7, so the per-character pattern repeats every seven characters.
          chars[index] = (chars[index].code xor (mask xor chunkMask(index % 7))).toChar()
          index++
        }
        while (index < chars.size)
        unpacked[count++] = String(chars).intern()
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // After the first source runs out, the loop switches once to a second source with its own
        // starting length and mask, then stops when that one is exhausted too.
        if (lastPart) break
        packed = ""
        packedLength = packed.length
        chunkLength = 'G'.code
        position = -1
        mask = 58
        lastPart = true
      }
      encryptedStrings = unpacked
      decryptedStrings = arrayOfNulls(17)
    }

    private val LOG: Logger = Logger.getInstance(GuestSessionStatsService::class.java)

    /**
     * Maps by enum constant name, so each TransportType needs an RdTransportType constant of the
     * same name or valueOf throws IllegalArgumentException.
     */
    private fun TransportType.toTransportTypeRd(): RdTransportType = RdTransportType.valueOf(name)

    /**
     * Index 6, and any index beyond it, yields 58; callers pass index modulo 7, so only 0 to 6
     * occur.
     */
    private fun chunkMask(index: Int): Int = when (index) {
      0 -> 66; 1 -> 47; 2 -> 40; 3 -> 36; 4 -> 28; 5 -> 73; else -> 58
    }

    /**
     * Gives one value for each byte 0 to 254 and 228 for everything else; decrypt feeds it the low
     * byte of an entry's first character.
     */
    private fun substitution(index: Int): Int = when (index) {
      0 -> 249; 1 -> 123; 2 -> 254; 3 -> 78; 4 -> 205; 5 -> 197; 6 -> 235; 7 -> 110
      8 -> 122; 9 -> 190; 10 -> 230; 11 -> 89; 12 -> 133; 13 -> 209; 14 -> 64; 15 -> 69
      16 -> 141; 17 -> 101; 18 -> 161; 19 -> 83; 20 -> 15; 21 -> 100; 22 -> 194; 23 -> 211
      24 -> 163; 25 -> 35; 26 -> 143; 27 -> 181; 28 -> 255; 29 -> 51; 30 -> 53; 31 -> 0
      32 -> 105; 33 -> 135; 34 -> 20; 35 -> 31; 36 -> 136; 37 -> 170; 38 -> 10; 39 -> 182
      40 -> 250; 41 -> 219; 42 -> 177; 43 -> 252; 44 -> 179; 45 -> 117; 46 -> 164; 47 -> 57
      48 -> 247; 49 -> 225; 50 -> 11; 51 -> 94; 52 -> 112; 53 -> 40; 54 -> 236; 55 -> 231
      56 -> 193; 57 -> 119; 58 -> 172; 59 -> 126; 60 -> 88; 61 -> 55; 62 -> 220; 63 -> 160
      64 -> 62; 65 -> 63; 66 -> 120; 67 -> 157; 68 -> 52; 69 -> 67; 70 -> 151; 71 -> 144
      72 -> 152; 73 -> 150; 74 -> 248; 75 -> 4; 76 -> 213; 77 -> 59; 78 -> 229; 79 -> 73
      80 -> 109; 81 -> 86; 82 -> 191; 83 -> 113; 84 -> 232; 85 -> 87; 86 -> 16; 87 -> 12
      88 -> 24; 89 -> 70; 90 -> 156; 91 -> 207; 92 -> 121; 93 -> 140; 94 -> 2; 95 -> 199
      96 -> 241; 97 -> 18; 98 -> 28; 99 -> 36; 100 -> 33; 101 -> 65; 102 -> 139; 103 -> 200
      104 -> 72; 105 -> 183; 106 -> 208; 107 -> 251; 108 -> 216; 109 -> 227; 110 -> 104; 111 -> 118
      112 -> 180; 113 -> 130; 114 -> 162; 115 -> 169; 116 -> 148; 117 -> 61; 118 -> 195; 119 -> 76
      120 -> 128; 121 -> 107; 122 -> 92; 123 -> 202; 124 -> 244; 125 -> 44; 126 -> 66; 127 -> 6
      128 -> 81; 129 -> 43; 130 -> 214; 131 -> 149; 132 -> 82; 133 -> 37; 134 -> 203; 135 -> 155
      136 -> 45; 137 -> 154; 138 -> 85; 139 -> 204; 140 -> 125; 141 -> 131; 142 -> 108; 143 -> 74
      144 -> 129; 145 -> 79; 146 -> 98; 147 -> 30; 148 -> 23; 149 -> 17; 150 -> 217; 151 -> 13
      152 -> 91; 153 -> 32; 154 -> 8; 155 -> 167; 156 -> 134; 157 -> 246; 158 -> 102; 159 -> 221
      160 -> 54; 161 -> 253; 162 -> 196; 163 -> 138; 164 -> 106; 165 -> 159; 166 -> 218; 167 -> 184
      168 -> 224; 169 -> 26; 170 -> 7; 171 -> 237; 172 -> 56; 173 -> 146; 174 -> 68; 175 -> 192
      176 -> 189; 177 -> 188; 178 -> 238; 179 -> 103; 180 -> 223; 181 -> 50; 182 -> 19; 183 -> 201
      184 -> 3; 185 -> 22; 186 -> 178; 187 -> 49; 188 -> 9; 189 -> 84; 190 -> 185; 191 -> 147
      192 -> 145; 193 -> 97; 194 -> 243; 195 -> 166; 196 -> 58; 197 -> 127; 198 -> 171; 199 -> 29
      200 -> 187; 201 -> 233; 202 -> 48; 203 -> 80; 204 -> 71; 205 -> 27; 206 -> 96; 207 -> 114
      208 -> 210; 209 -> 198; 210 -> 115; 211 -> 222; 212 -> 46; 213 -> 137; 214 -> 93; 215 -> 234
      216 -> 77; 217 -> 60; 218 -> 1; 219 -> 176; 220 -> 39; 221 -> 14; 222 -> 21; 223 -> 175
      224 -> 186; 225 -> 95; 226 -> 25; 227 -> 142; 228 -> 239; 229 -> 168; 230 -> 153; 231 -> 215
      232 -> 42; 233 -> 75; 234 -> 90; 235 -> 47; 236 -> 124; 237 -> 158; 238 -> 111; 239 -> 41
      240 -> 240; 241 -> 206; 242 -> 38; 243 -> 245; 244 -> 34; 245 -> 5; 246 -> 242; 247 -> 165
      248 -> 116; 249 -> 174; 250 -> 132; 251 -> 212; 252 -> 99; 253 -> 173; 254 -> 226; else -> 228
    }

    // Decodes an entry of the obfuscated string table and caches the result
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // The slot comes from id and key XORed with a fixed constant and cut to 16 bits; it must
      // land inside the 17-entry table.
      val slot = (id xor key xor 0xffffda0c.toInt()) and 0xffff
      // Returns the cached string after the first successful decode of a slot.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val base = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The low byte of seed XOR key minus the base gives the key for even positions, wrapped into
      // 0 to 255: 10 minus 200 is -190, plus 256 gives 66.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of seed XOR key gives the odd-position key the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep their own running key, starting with position 0.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // After each character the key is rotated right by 3 bits within a byte and XORed with
          // the just-decoded character, so every output character depends on the ones before it at
          // the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interned and cached so repeated log calls reuse the same decoded instance.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

}
