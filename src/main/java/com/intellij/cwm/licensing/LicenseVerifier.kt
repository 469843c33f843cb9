/*
 * Decides whether some product code from LicenseProducts has a license stamp, or a valid one, by
 * fetching a String stamp per product from a method resolved on a LicensingFacade. hasLicense only
 * checks that a stamp exists. hasValidLicense sorts each stamp by prefix and checks it in one of
 * three ways: as a license key, as a signed stamp backed by a certificate chain and a time window,
 * or as an evaluation expiry on EAP builds. Many library calls go through MemberResolver, by
 * numeric id and key, and then through invokeUnwrapped, while the registry key comes from the
 * companion's string table, which decodeString unmasks once and caches.
 */
package com.intellij.cwm.licensing

import com.intellij.cwm.plugin.licensing.state.LicenseState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateVerifier
import com.jetbrains.codeWithMe.license.LicenseKey
import com.jetbrains.codeWithMe.model.MemberResolver
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * Keeps no state of its own: the string table and its cache live in the companion, so any two
 * instances behave the same.
 */
class LicenseVerifier internal constructor() {

    /**
     * Reads a boolean registry flag whose key comes from decodeString. The three arguments pick
     * one table entry and unmask it, so changing any of them reads a different entry.
     */
    fun isEnabledInRegistry(): Boolean =
        Registry.`is`(decodeString(-2069678090, -2069664685, 125324920392376L.toInt()))

    /**
     * Both checks walk this list in order and stop at the first product that passes, so the order
     * changes only how much work is done, not the boolean result.
     */
    fun productCodes(): List<String> = LicenseProducts.productCodes()

    /**
     * Returns true as soon as any product code yields a non-null stamp. The stamp's content is
     * never checked, so a stamp that hasValidLicense would reject still counts here, and an empty
     * product list gives false.
     */
    fun hasLicense(): Boolean {
        // Every MemberResolver lookup in this method takes this key along with its id;
        // hasValidLicense uses its own key and its own ids.
        val key = 14605114800523L
        // Read once before the loop, so a change made during iteration takes effect only on the
        // next call. When it is false, every product gets a null stamp and the result is false.
        val enabled = LicenseProducts.isCheckEnabled()
        return productCodes().firstOrNull { productCode ->
            // Loads the license state holder before each product check
            MemberResolver.resolveField(-342277912421506873L, key).get(null) as LicenseState
            val stamp = if (enabled) {
                // The facade comes from a static, no-argument call (null receiver). A null facade
                // leaves this product with no stamp.
                val facade = invokeUnwrapped(
                    MemberResolver.resolveMethod(-342346036441158163L, key), null, MemberResolver.noArgs()
                ) as LicensingFacade?
                if (facade != null) {
                    // Asks the facade for this product code's stamp; a null return makes the
                    // product fail.
                    invokeUnwrapped(
                        MemberResolver.resolveMethod(-342798983214135937L, key), facade, MemberResolver.args(productCode)
                    ) as String?
                } else {
                    null
                }
            } else {
                null
            }
            stamp != null
        } != null
    }

    /**
     * For each product it fetches the stamp as hasLicense does, then accepts it only if one of
     * three prefixed forms checks out. Any exception inside a product check, from reflection,
     * parsing or crypto, becomes false for that product instead of escaping.
     */
    fun hasValidLicense(): Boolean {
        val key = 126860761481642L
        // Each derived value below is this method's key xored with a fixed constant. It is used
        // only as an argument to a resolved method that returns a prefix or a limit, so changing
        // key alters every one of them.
        val keyPrefixKey = key xor 0x3e1032c1151bL
        val stampPrefixKey = key xor 0x2e9105cf911dL
        // Splits the 64-bit value into its top 16 bits, the next 16 bits and the low 32 bits. For
        // 0x0001000200000003 this gives 1, 2 and 3, which are later passed as Short, Short and
        // Int.
        val stampPrefixPart1 = (stampPrefixKey ushr 48).toInt()
        val stampPrefixPart2 = (stampPrefixKey shl 16 ushr 48).toInt()
        val stampPrefixPart3 = (stampPrefixKey shl 32 ushr 32).toInt()
        val firstRootKey = key xor 0x7317dcc13379L
        val secondRootKey = key xor 0x6da7c5269cb3L
        val maxDriftKey = key xor 0x3643eacbbd9eL
        val evaluationPrefixKey = key xor 0x12697d184f96L
        val enabled = LicenseProducts.isCheckEnabled()
        return productCodes().firstOrNull { productCode ->
            // Loads the license state holder before each product check
            MemberResolver.resolveField(-4386925892634060570L, key).get(null) as LicenseState
            runCatching {
                // Returns from the firstOrNull lambda, not just from runCatching, so a disabled
                // check fails every product without touching the facade.
                if (!enabled) return@firstOrNull false
                val facade = invokeUnwrapped(
                    MemberResolver.resolveMethod(-4386857612652882484L, key), null, MemberResolver.noArgs()
                ) as LicensingFacade? ?: return@firstOrNull false
                val stamp = invokeUnwrapped(
                    MemberResolver.resolveMethod(-4386686298747159202L, key), facade, MemberResolver.args(productCode)
                ) as String? ?: return@firstOrNull false
                // Branches are tried in order, so a stamp that matches more than one prefix is
                // handled only by the first match; a stamp that matches none fails.
                when {
                    stamp.startsWith(
                        invokeUnwrapped(
                            MemberResolver.resolveMethod(-4386745143654749306L, key), null, MemberResolver.args(keyPrefixKey)
                        ) as String
                    ) -> {
                        MemberResolver.resolveField(-4386925892634060570L, key).get(null) as LicenseState
                        // The prefix is fetched again here just to get its length, so the resolved
                        // method must return the same string on both calls or the wrong number of
                        // characters is stripped.
                        val licenseKey = stamp.substring(
                            (invokeUnwrapped(
                                MemberResolver.resolveMethod(-4386745143654749306L, key), null, MemberResolver.args(keyPrefixKey)
                            ) as String).length
                        )
                        // Builds a LicenseKey from the rest of the stamp and inverts the Boolean
                        // that the resolved method returns for this product code. An exception
                        // from building or checking the key gives false.
                        runCatching {
                            !(invokeUnwrapped(
                                MemberResolver.resolveMethod(-4386509627269360783L, key),
                                LicenseKey(licenseKey),
                                MemberResolver.args(productCode)
                            ) as Boolean)
                        }.getOrElse { false }
                    }
                    stamp.startsWith(
                        invokeUnwrapped(
                            MemberResolver.resolveMethod(-4386591341613470697L, key),
                            null,
                            MemberResolver.args(stampPrefixPart1.toShort(), stampPrefixPart2.toShort(), stampPrefixPart3)
                        ) as String
                    ) -> {
                        MemberResolver.resolveField(-4386925892634060570L, key).get(null) as LicenseState
                        // As in the first branch, strips the prefix by the length of a second call
                        // to the same resolved method with the same three parts.
                        val signedStamp = stamp.substring(
                            (invokeUnwrapped(
                                MemberResolver.resolveMethod(-4386591341613470697L, key),
                                null,
                                MemberResolver.args(stampPrefixPart1.toShort(), stampPrefixPart2.toShort(), stampPrefixPart3)
                            ) as String).length
                        )
                        runCatching {
                            // Fields are read by position: stamp id, timestamp, signed id,
                            // signature algorithm, Base64 signature, Base64 leaf certificate, then
                            // zero or more Base64 intermediates. Fewer than six fields, or a
                            // non-numeric timestamp, throws, and the stamp is rejected.
                            val parts = signedStamp.split("")
                            // The Base64 decoder comes from a static no-argument call and is used
                            // on the UTF-8 bytes of each encoded field.
                            val decoder = invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387517572298065919L, key), null, MemberResolver.noArgs()
                            ) as Base64.Decoder
                            val stampId = parts[0]
                            val timestamp = parts[1].toLong()
                            val signedId = parts[2]
                            val signatureAlgorithm = parts[3]
                            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
                            val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
                            val intermediateCertificates = ArrayList<ByteArray>()
                            for (i in 6 until parts.size) {
                                intermediateCertificates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
                            }
                            // The Signature instance is created from the algorithm name carried in
                            // the stamp itself.
                            val signature = invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387624983084453583L, key),
                                null,
                                MemberResolver.args(signatureAlgorithm)
                            ) as Signature
                            MemberResolver.resolveField(-4386925892634060570L, key).get(null) as LicenseState
                            // The verifier is built from two root strings returned by resolved
                            // methods for firstRootKey and secondRootKey, passed as UTF-8 bytes in
                            // that order.
                            val verifier = CertificateVerifier(
                                listOf(
                                    (invokeUnwrapped(
                                        MemberResolver.resolveMethod(-4387393745476003742L, key),
                                        null,
                                        MemberResolver.args(firstRootKey)
                                    ) as String).toByteArray(StandardCharsets.UTF_8),
                                    (invokeUnwrapped(
                                        MemberResolver.resolveMethod(-4387470236229704771L, key),
                                        null,
                                        MemberResolver.args(secondRootKey)
                                    ) as String).toByteArray(StandardCharsets.UTF_8)
                                )
                            )
                            // Builds the chain from the leaf certificate bytes, the intermediates
                            // list and a true flag. Any failure throws, which rejects the stamp.
                            val chain = invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387255206815782426L, key),
                                verifier,
                                MemberResolver.args(certificateBytes, intermediateCertificates, true)
                            )
                            // The X509Certificate used for the signature check is taken from the
                            // chain by a no-argument call, rather than parsed straight from
                            // certificateBytes.
                            val certificate = invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387328246933909512L, key), chain, MemberResolver.noArgs()
                            ) as X509Certificate
                            // java.security.Signature must be initialised before update and
                            // verify, so this call has to stay ahead of the next two.
                            invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387112911537632056L, key),
                                signature,
                                MemberResolver.args(certificate as Certificate)
                            )
                            // The signed payload is the decimal timestamp followed directly by the
                            // signed id, with no separator; timestamp 1700 and id "ab" give
                            // "1700ab".
                            val signedData = "$timestamp$signedId"
                            invokeUnwrapped(
                                MemberResolver.resolveMethod(-4387141730504786245L, key),
                                signature,
                                MemberResolver.args(signedData.toByteArray(StandardCharsets.UTF_8))
                            )
                            // A signature that does not match gives false. Malformed signature
                            // bytes throw instead, and the surrounding getOrElse turns that into
                            // false.
                            val verified = invokeUnwrapped(
                                MemberResolver.resolveMethod(-4390319117564246108L, key),
                                signature,
                                MemberResolver.args(signatureBytes)
                            ) as Boolean
                            // Also requires the stamp id to equal the id covered by the signature.
                            // Because && short-circuits, the time check runs only when both hold.
                            verified && stampId == signedId && run {
                                val now = invokeUnwrapped(
                                    MemberResolver.resolveMethod(-4584579166611729276L, key), null, MemberResolver.noArgs()
                                ) as Long
                                // Uses the absolute difference, so a timestamp ahead of now counts
                                // too. With now 1000 and timestamp 400 or 1600 the drift is 600,
                                // which passes only if maxDrift is above 600; the unit is whatever
                                // the resolved now method returns.
                                val drift = abs(now - timestamp)
                                val maxDrift = invokeUnwrapped(
                                    MemberResolver.resolveMethod(-4390444639714966176L, key),
                                    null,
                                    MemberResolver.args(maxDriftKey)
                                ) as Long
                                drift < maxDrift
                            }
                        }.getOrElse { false }
                    }
                    // Evaluation stamps count only on EAP builds; on other builds this branch is
                    // skipped even when the prefix matches, and the stamp falls through to false.
                    stamp.startsWith(
                        invokeUnwrapped(
                            MemberResolver.resolveMethod(-4390190129204712590L, key), null, MemberResolver.args(evaluationPrefixKey)
                        ) as String
                    ) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
                        MemberResolver.resolveField(-4386925892634060570L, key).get(null) as LicenseState
                        val expiration = stamp.substring(
                            (invokeUnwrapped(
                                MemberResolver.resolveMethod(-4390190129204712590L, key),
                                null,
                                MemberResolver.args(evaluationPrefixKey)
                            ) as String).length
                        )
                        // The rest of the stamp is read as epoch milliseconds, and the product
                        // passes while the current time is before it. A non-numeric value gives
                        // false.
                        runCatching { Date().before(Date(expiration.toLong())) }.getOrElse { false }
                    }
                    else -> false
                }
            }.getOrElse { false }
        } != null
    }

    /**
     * Holds the string table shared by all instances. The init block fills it once, when the class
     * is initialised, before any method can call decodeString.
     */
    companion object {
        /**
         * Raw entries produced by the init block, one per slot, which decodeString reads by index.
         */
        private val encodedStrings: Array<String?>
        /**
         * Same size as encodedStrings. Slot i caches the decoded form of entry i, so each entry is
         * unmasked at most once.
         */
        private val decodedStrings: Array<String?>

        init {
            // Unpacks the string table from two packed sources of length-prefixed chunks
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            // Length and XOR key of the first chunk of the first source; later lengths are read
            // from the data itself.
            var chunkLength = 24
            var position = -1
            var key = 27
            var lastPass = false
            while (true) {
                // Because position starts at -1, the first chunk starts at index 0. After that,
                // position points at a length character, and this increment steps past it.
                position++
                strings[count++] = decodeChunk(data.substring(position, position + chunkLength), key)
                position += chunkLength
                if (position < data.length) {
                    // The length of the next chunk is the code of the character right after the
                    // current chunk; a character with code 5 makes the next read take 5
                    // characters.
                    chunkLength = data[position].code
                    continue
                }
                // When the first source runs out, the loop switches source, chunk length and key
                // once; lastPass ends it when the second source runs out.
                if (lastPass) break
                data = ""
                chunkLength = 11
                position = -1
                key = 111
                lastPass = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(9)
        }

        // Calls a member resolved at runtime, rethrowing what the member itself threw
        private fun invokeUnwrapped(method: Method, receiver: Any?, args: Array<out Any?>): Any? =
            try {
                // Spreads the argument array into the reflective call; a null receiver means a
                // static member.
                method.invoke(receiver, *args)
            } catch (e: InvocationTargetException) {
                // Passes the member's own exception to the runCatching blocks above as its own
                // type, where it is treated as a rejected stamp.
                throw e.targetException
            }

        /**
         * XORs each character with key xor a value that cycles every seven positions; index 8 uses
         * the second value, since 8 % 7 is 1. Running it twice with the same key gives back the
         * input.
         */
        private fun decodeChunk(data: String, key: Int): String {
            val chars = data.toCharArray()
            var i = 0
            // The do-while processes index 0 before checking the size, so the chunk must hold at
            // least one character.
            do {
                val keyBits = when (i % 7) {
                    0 -> 44
                    1 -> 70
                    2 -> 103
                    3 -> 22
                    4 -> 90
                    5 -> 107
                    else -> 50
                }
                chars[i] = (chars[i].code xor (key xor keyBits)).toChar()
                i++
            } while (i < chars.size)
            // Interned, so equal strings from the table share a single instance.
            return String(chars).intern()
        }

        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // The slot is id xor key xor a constant, keeping the low 16 bits. seed does not choose
            // the slot, only how it is unmasked, and because of the cache, the first call's seed
            // fixes the value that later calls for that slot get.
            val index = (id xor key xor 0xffffbd4e.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The starting offset is looked up by the low byte of the first encoded character,
                // through a table that maps each of the 256 byte values to a distinct value.
                val offset = when (chars[0].code and 0xFF) {
                    0 -> 65
                    1 -> 220
                    2 -> 120
                    3 -> 246
                    4 -> 114
                    5 -> 51
                    6 -> 150
                    7 -> 166
                    8 -> 144
                    9 -> 244
                    10 -> 164
                    11 -> 211
                    12 -> 159
                    13 -> 94
                    14 -> 38
                    15 -> 170
                    16 -> 219
                    17 -> 16
                    18 -> 156
                    19 -> 146
                    20 -> 214
                    21 -> 131
                    22 -> 30
                    23 -> 235
                    24 -> 57
                    25 -> 151
                    26 -> 61
                    27 -> 201
                    28 -> 2
                    29 -> 106
                    30 -> 32
                    31 -> 172
                    32 -> 245
                    33 -> 20
                    34 -> 180
                    35 -> 14
                    36 -> 142
                    37 -> 209
                    38 -> 145
                    39 -> 12
                    40 -> 69
                    41 -> 43
                    42 -> 78
                    43 -> 4
                    44 -> 205
                    45 -> 173
                    46 -> 90
                    47 -> 66
                    48 -> 54
                    49 -> 24
                    50 -> 123
                    51 -> 249
                    52 -> 133
                    53 -> 113
                    54 -> 157
                    55 -> 44
                    56 -> 127
                    57 -> 37
                    58 -> 225
                    59 -> 17
                    60 -> 35
                    61 -> 153
                    62 -> 165
                    63 -> 212
                    64 -> 239
                    65 -> 136
                    66 -> 139
                    67 -> 242
                    68 -> 107
                    69 -> 227
                    70 -> 202
                    71 -> 122
                    72 -> 234
                    73 -> 168
                    74 -> 71
                    75 -> 217
                    76 -> 31
                    77 -> 111
                    78 -> 34
                    79 -> 77
                    80 -> 58
                    81 -> 124
                    82 -> 237
                    83 -> 251
                    84 -> 155
                    85 -> 253
                    86 -> 154
                    87 -> 188
                    88 -> 129
                    89 -> 184
                    90 -> 140
                    91 -> 1
                    92 -> 45
                    93 -> 189
                    94 -> 207
                    95 -> 187
                    96 -> 179
                    97 -> 104
                    98 -> 68
                    99 -> 5
                    100 -> 143
                    101 -> 21
                    102 -> 243
                    103 -> 215
                    104 -> 11
                    105 -> 108
                    106 -> 152
                    107 -> 252
                    108 -> 6
                    109 -> 216
                    110 -> 119
                    111 -> 178
                    112 -> 141
                    113 -> 73
                    114 -> 0
                    115 -> 10
                    116 -> 169
                    117 -> 52
                    118 -> 204
                    119 -> 22
                    120 -> 175
                    121 -> 149
                    122 -> 247
                    123 -> 84
                    124 -> 221
                    125 -> 160
                    126 -> 18
                    127 -> 116
                    128 -> 47
                    129 -> 92
                    130 -> 88
                    131 -> 82
                    132 -> 83
                    133 -> 99
                    134 -> 138
                    135 -> 62
                    136 -> 98
                    137 -> 125
                    138 -> 197
                    139 -> 64
                    140 -> 224
                    141 -> 195
                    142 -> 72
                    143 -> 74
                    144 -> 110
                    145 -> 102
                    146 -> 206
                    147 -> 126
                    148 -> 226
                    149 -> 96
                    150 -> 97
                    151 -> 185
                    152 -> 85
                    153 -> 75
                    154 -> 198
                    155 -> 231
                    156 -> 230
                    157 -> 196
                    158 -> 167
                    159 -> 76
                    160 -> 222
                    161 -> 135
                    162 -> 118
                    163 -> 29
                    164 -> 240
                    165 -> 13
                    166 -> 186
                    167 -> 241
                    168 -> 9
                    169 -> 223
                    170 -> 255
                    171 -> 203
                    172 -> 158
                    173 -> 254
                    174 -> 100
                    175 -> 53
                    176 -> 193
                    177 -> 26
                    178 -> 86
                    179 -> 194
                    180 -> 232
                    181 -> 63
                    182 -> 121
                    183 -> 190
                    184 -> 39
                    185 -> 228
                    186 -> 210
                    187 -> 250
                    188 -> 117
                    189 -> 3
                    190 -> 7
                    191 -> 19
                    192 -> 174
                    193 -> 137
                    194 -> 23
                    195 -> 208
                    196 -> 89
                    197 -> 191
                    198 -> 192
                    199 -> 60
                    200 -> 229
                    201 -> 87
                    202 -> 181
                    203 -> 27
                    204 -> 177
                    205 -> 233
                    206 -> 93
                    207 -> 163
                    208 -> 218
                    209 -> 55
                    210 -> 36
                    211 -> 33
                    212 -> 48
                    213 -> 49
                    214 -> 25
                    215 -> 79
                    216 -> 81
                    217 -> 134
                    218 -> 147
                    219 -> 130
                    220 -> 199
                    221 -> 50
                    222 -> 15
                    223 -> 67
                    224 -> 8
                    225 -> 70
                    226 -> 105
                    227 -> 95
                    228 -> 162
                    229 -> 28
                    230 -> 109
                    231 -> 171
                    232 -> 176
                    233 -> 101
                    234 -> 80
                    235 -> 200
                    236 -> 132
                    237 -> 56
                    238 -> 213
                    239 -> 112
                    240 -> 236
                    241 -> 161
                    242 -> 46
                    243 -> 91
                    244 -> 103
                    245 -> 42
                    246 -> 238
                    247 -> 40
                    248 -> 41
                    249 -> 148
                    250 -> 248
                    251 -> 115
                    252 -> 183
                    253 -> 128
                    254 -> 182
                    else -> 59
                }
                val mixed = seed xor key
                // The key for even positions is the low byte of seed xor key minus the offset,
                // wrapped into 0..255; a low byte of 10 with offset 30 gives -20, which becomes
                // 236.
                var evenKey = (mixed and 0xFF) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The key for odd positions is built the same way from the second byte of seed xor
                // key.
                var oddKey = ((mixed and 0xFFFF) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The next even key is the previous 8-bit key rotated right by 3, xored
                        // with the character just decoded and masked to 8 bits. Key 1 rotates to
                        // 32 before the xor, so each character depends on every earlier character
                        // at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xFF
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        // Same rolling update as for even positions, kept separate so the two
                        // parities never affect each other.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xFF
                    }
                }
                // Stores the result so later calls for this slot skip the decoding work.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
