/*
 * Finds the host's public address as STUN servers see it. For each server, a daemon thread sends a
 * binding request from a shared datagram socket at a fixed interval. A packet handler on that
 * socket, filtered to the server's address, completes a future with the address from the first
 * valid success response. getStunnedAddress runs one such connection per server on a nested
 * lifetime and takes the first address to arrive, or null when the timeout passes or every attempt
 * finishes without one. Ending a lifetime interrupts and joins its sender threads. Some thread
 * names and log texts come from a string pool that init builds and decodeString decodes on demand.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.usingNested
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

object StunConnector {

  // Encrypted string pool and the cache of its decoded entries, see decodeString
  private val encryptedStrings: Array<String?>
  /**
   * Same size as the pool; a null slot means that entry has not been decoded yet.
   */
  private val decodedStrings: Array<String?>

  init {
    // Sized for 13 pool entries; count grows by one per chunk, so more chunks than that would
    // throw ArrayIndexOutOfBoundsException.
    val strings = arrayOfNulls<String>(13)
    var count = 0
    var data = "Wvw|nl-P"
    var dataLength = data.length
    var chunkLength = 8
    // Starts at -1 because each pass increments position first; for a first chunk this lands on 0,
    // and for later chunks it steps over the length character.
    var position = -1
    var key = 49
    var secondPart = false
    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        // The mask repeats every 7 characters and index restarts at 0 for each chunk, so a
        // character's mask depends on its position within its chunk, combined with the current
        // part's key.
        val mask = when (index % 7) {
          0 -> 82
          1 -> 32
          2 -> 47
          3 -> 32
          4 -> 46
          5 -> 100
          else -> 120
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      // Interning makes equal entries share one String instance.
      strings[count++] = String(chars).intern()
      // After this, position points at the next chunk's length character, or at or past the end of
      // the data.
      position += chunkLength
      if (position < dataLength) {
        // each following chunk is prefixed by its length
        chunkLength = data[position].code
        continue
      }
      // Exactly two data strings are read: when the first is used up, the loop switches to the
      // second with its own first-chunk length and key, and it stops after the second.
      if (secondPart)
        break
      data = "r4\u0008O<AMB\u0013\u000eC\u001c\u0007h4;\u0001\u0000/_j\u0001I\u00013\u000a)\u00a6\u0095\u00d925\u00a7\u00d5E\u00e1\u0001c\u0013\u0094/H\u0008\u0017\u00ffaD\u00ce<\u00d0.3\u0084j\u00bd\u00cc\u00e4\u0006\u0001K#o\u00f7K\u00c2\u00d0\u001c\u00ba\u00e1\u00e4|\u00ad\u00b9A\u00ad\u00c6h\u00ba\u00a9R\u00a3\u009d\u00b5\u00bd%\u00f1>\u005cDwW\u00db_\u009e=\u00b7\u001a\u0004\u00b5\u00ff\u00df\u00c8|\u00bc#\u009c\u001c\u000b\u00d4\u00242\u00a7\u00fd\u00b6\u00ab\u00ef\u0012\u00c0Z\u00dcVS\u001e"
      dataLength = data.length
      // Like the 8 of the first part, the second part's first chunk has a fixed length and no
      // length prefix.
      chunkLength = 21
      position = -1
      key = 87
      secondPart = true
    }
    // Both arrays are assigned only after the loop finishes, so methods never see a half-built
    // pool.
    encryptedStrings = strings
    decodedStrings = arrayOfNulls(13)
  }

  private val logger = Logger.getInstance(StunConnector::class.java)

  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1)
    ): CompletableFuture<InetSocketAddress> {
    // Passed to decodeString as key after toInt, which keeps only the low 32 bits.
    val stringKey = 135688581583771L
    val result = CompletableFuture<InetSocketAddress>()

    // Appending the socket's local address gives each socket's sender thread its own name.
    val threadName = decodeString(-1974831690 - -(-8285).toChar().code, -1974831690 - -(-3970).toChar().code, stringKey.toInt()) + socket.localAddress

    val stunThread = thread(name = threadName, isDaemon = true, start = true) {
      // The handler is registered before the first request goes out, so an early response is still
      // observed; it is the only place this method's result is completed.
      addStunPacketsHandler(lifetime, socket, stunTurnUrl) { address ->
        result.complete(address)
      }

      try {
        while (lifetime.isAlive) {
          // Requests keep going even after the future has completed, so pinging continues until
          // the lifetime ends.
          socket.send(bindingRequest(), InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull))
          // isAlive is checked only between sleeps, so after termination the thread leaves through
          // the interrupt in sleep or at the next check.
          Thread.sleep(pingDelay.toMillis())
        }
      } catch (e: InterruptedException) {
        // interrupted when the lifetime terminates
      }
    }

    // join makes termination wait for the sender thread to exit, so no request is sent on the
    // socket once termination has returned.
    lifetime.onTermination {
      stunThread.interrupt()
      stunThread.join()
    }

    return result
  }

  /**
   * Example: two servers, only the second answering after 500 ms with a 2 s timeout: result
   * completes at about 500 ms with its address, and leaving the block stops both sender threads.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper,
                                timeout: Duration = Duration.ofSeconds(2)): InetSocketAddress? {
    val stringKey = 78530822490689L
    val result = CompletableFuture<InetSocketAddress?>()
    // Used only to report elapsed time in log messages.
    val start = System.currentTimeMillis()
    return lifetime.usingNested { nestedLifetime ->
      val futures = servers.map { url ->
        logger.debug { decodeString(-1640472120 - -10937, -1640472120 - -(-31672).toChar().code, stringKey.toInt()) + url }
        maintainStunServerConnection(nestedLifetime, socket, url).whenComplete { r, t ->
          if (!nestedLifetime.isAlive) return@whenComplete
          if (t is CancellationException) return@whenComplete

          when {
            t != null -> logger.error("STUN server $url is not available", t)
            r == null -> logger.warn("STUN server $url did not respond in ${System.currentTimeMillis() - start} ms")
            else -> {
              logger.debug {"Add stun address $r for $url"}

              // The first address wins; later responses are logged but never replace it.
              if (!result.isDone)
                result.complete(r)
            }
          }
        }
      }

      // The futures here are the ones returned by whenComplete, so allOf finishes only after every
      // callback above has run; if any server gave an address, result is already done and this
      // does nothing.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, _ ->
        if (!nestedLifetime.isAlive) return@whenComplete
        if (result.isDone) return@whenComplete
        logger.info("No successful attempt to get reflexive address found within ${Duration.ofMillis(System.currentTimeMillis() - start)}, stopping to wait")
        result.complete(null)
      }

      val r = try {
        // Only the await is cancelled on timeout; the exception is caught below, and the method
        // returns null instead of throwing.
        withTimeout(timeout) {
          result.await()
        }
      } catch (e: TimeoutCancellationException) {
        logger.info(decodeString(-1640472120 - -10951, 1640472120 - 24092, stringKey.toInt()) + timeout)
        null
      }

      // Reached both on timeout and when the allOf callback completed result with null.
      if (r == null) {
        logger.info(decodeString(-1640472120 - -10950, 1640472120 - 28123, stringKey.toInt()) + servers)
      }

      // Leaving the block terminates the nested lifetime, which runs the termination callbacks
      // registered by each maintainStunServerConnection call.
      r
    }
  }

  /**
   * Calls handler at most once, with the address from the first packet from the server's address
   * that is both a success and valid; failed or invalid packets are skipped and do not use up that
   * single call.
   */
  internal fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Set only after the checks pass, so later success responses to repeated pings do not call
    // handler again.
    var alreadyInvoked = false

    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packet ->
      if (alreadyInvoked) return@adviseOnSpecificAddressPackets

      if (!packet.isSuccess || !packet.valid)
        return@adviseOnSpecificAddressPackets

      logger.debug { "Add stun1 address ${packet.address} from packet ${packet}" }

      alreadyInvoked = true
      // The !! throws if a valid success packet carries no address.
      handler(packet.address!!)
    }
  }

  // Decodes an entry of the encrypted string pool once and caches it
  private fun decodeString(index: Int, seed: Int, key: Int): String {
    // Only the low 16 bits of index xor key xor the constant select the slot, so a call's index
    // and key must combine to a value below 13, the pool size.
    val slot = (index xor key xor 0xffffc6c6.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first character, 0 to 255, picks the salt, and every value has
      // a case; 255 falls to the else branch.
      val salt = when (chars[0].code and 0xff) {
        0 -> 106
        1 -> 205
        2 -> 7
        3 -> 49
        4 -> 14
        5 -> 15
        6 -> 209
        7 -> 188
        8 -> 53
        9 -> 23
        10 -> 51
        11 -> 40
        12 -> 76
        13 -> 248
        14 -> 97
        15 -> 194
        16 -> 254
        17 -> 38
        18 -> 22
        19 -> 73
        20 -> 95
        21 -> 158
        22 -> 240
        23 -> 67
        24 -> 44
        25 -> 130
        26 -> 220
        27 -> 197
        28 -> 163
        29 -> 100
        30 -> 109
        31 -> 134
        32 -> 238
        33 -> 88
        34 -> 135
        35 -> 242
        36 -> 2
        37 -> 253
        38 -> 27
        39 -> 236
        40 -> 61
        41 -> 108
        42 -> 75
        43 -> 217
        44 -> 80
        45 -> 249
        46 -> 111
        47 -> 63
        48 -> 193
        49 -> 10
        50 -> 207
        51 -> 104
        52 -> 126
        53 -> 164
        54 -> 31
        55 -> 246
        56 -> 42
        57 -> 215
        58 -> 230
        59 -> 148
        60 -> 82
        61 -> 56
        62 -> 116
        63 -> 43
        64 -> 91
        65 -> 50
        66 -> 125
        67 -> 187
        68 -> 142
        69 -> 192
        70 -> 39
        71 -> 239
        72 -> 19
        73 -> 140
        74 -> 136
        75 -> 133
        76 -> 103
        77 -> 235
        78 -> 102
        79 -> 204
        80 -> 196
        81 -> 245
        82 -> 190
        83 -> 68
        84 -> 153
        85 -> 147
        86 -> 155
        87 -> 4
        88 -> 1
        89 -> 243
        90 -> 162
        91 -> 252
        92 -> 0
        93 -> 223
        94 -> 119
        95 -> 208
        96 -> 18
        97 -> 131
        98 -> 255
        99 -> 124
        100 -> 24
        101 -> 138
        102 -> 247
        103 -> 241
        104 -> 170
        105 -> 90
        106 -> 37
        107 -> 189
        108 -> 122
        109 -> 149
        110 -> 32
        111 -> 118
        112 -> 160
        113 -> 107
        114 -> 216
        115 -> 11
        116 -> 219
        117 -> 229
        118 -> 145
        119 -> 250
        120 -> 92
        121 -> 177
        122 -> 35
        123 -> 41
        124 -> 70
        125 -> 29
        126 -> 156
        127 -> 99
        128 -> 83
        129 -> 71
        130 -> 33
        131 -> 206
        132 -> 101
        133 -> 222
        134 -> 45
        135 -> 79
        136 -> 213
        137 -> 112
        138 -> 87
        139 -> 150
        140 -> 152
        141 -> 113
        142 -> 198
        143 -> 176
        144 -> 16
        145 -> 129
        146 -> 227
        147 -> 98
        148 -> 86
        149 -> 36
        150 -> 185
        151 -> 64
        152 -> 117
        153 -> 184
        154 -> 72
        155 -> 78
        156 -> 65
        157 -> 48
        158 -> 201
        159 -> 66
        160 -> 231
        161 -> 221
        162 -> 232
        163 -> 166
        164 -> 224
        165 -> 167
        166 -> 121
        167 -> 26
        168 -> 93
        169 -> 25
        170 -> 3
        171 -> 123
        172 -> 244
        173 -> 169
        174 -> 143
        175 -> 105
        176 -> 178
        177 -> 46
        178 -> 183
        179 -> 234
        180 -> 8
        181 -> 171
        182 -> 195
        183 -> 59
        184 -> 212
        185 -> 13
        186 -> 186
        187 -> 173
        188 -> 28
        189 -> 62
        190 -> 218
        191 -> 21
        192 -> 161
        193 -> 200
        194 -> 12
        195 -> 85
        196 -> 58
        197 -> 55
        198 -> 20
        199 -> 47
        200 -> 74
        201 -> 110
        202 -> 30
        203 -> 34
        204 -> 226
        205 -> 69
        206 -> 237
        207 -> 60
        208 -> 199
        209 -> 181
        210 -> 225
        211 -> 159
        212 -> 165
        213 -> 210
        214 -> 54
        215 -> 6
        216 -> 94
        217 -> 175
        218 -> 228
        219 -> 182
        220 -> 157
        221 -> 233
        222 -> 154
        223 -> 115
        224 -> 84
        225 -> 168
        226 -> 120
        227 -> 89
        228 -> 146
        229 -> 57
        230 -> 191
        231 -> 179
        232 -> 17
        233 -> 137
        234 -> 211
        235 -> 172
        236 -> 128
        237 -> 127
        238 -> 180
        239 -> 144
        240 -> 52
        241 -> 203
        242 -> 114
        243 -> 214
        244 -> 81
        245 -> 251
        246 -> 151
        247 -> 141
        248 -> 132
        249 -> 202
        250 -> 9
        251 -> 5
        252 -> 96
        253 -> 139
        254 -> 174
        else -> 77
      }
      // The low byte of seed xor key starts the even-position key and the second byte starts the
      // odd-position key, each minus salt modulo 256; for example, a low byte of 10 with salt 30
      // gives -20, wrapped to 236.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - salt
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - salt
      if (oddKey < 0) {
        oddKey += 256
      }
      // After each XOR, that parity's key is rotated right by 3 within a byte and XORed with the
      // just-decoded character, so each character depends on all earlier ones of the same parity;
      // for example, key 9 (00001001) rotates to 33 (00100001) before that XOR.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Later calls for this slot return the cached string without using seed or key, so only the
      // first call's seed decides the text.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
