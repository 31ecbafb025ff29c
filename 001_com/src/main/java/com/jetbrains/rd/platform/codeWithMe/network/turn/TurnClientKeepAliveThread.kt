/*
 * Runs a keep-alive loop for a TURN client on the calling coroutine. In each round it waits
 * refreshDelay, skips the round if the client reports no live active allocation, and otherwise
 * refreshes the allocation and rebinds each channel that says it needs a refresh. The loop stops
 * when the lifetime ends or an exception other than TurnError escapes. Log texts come from a
 * companion object that unpacks two literals into a table of encoded strings when the class is
 * initialized, then decodes each entry on first use and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.turn.data.AllocationInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.time.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.time.Duration
import java.util.concurrent.CancellationException

internal class TurnClientKeepAliveThread(private val client: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {

    /**
     * Declared as a suspend operator, so a holder calls the instance like a function; it sets the
     * client's isKeepAliveThreadRunning flag before the loop starts.
     */
    suspend operator fun invoke() {
        // Every decodeString call gets this value truncated to Int, and it feeds both the slot
        // choice and the key derivation.
        val seed = 107739977595343L
        client.isKeepAliveThreadRunning.set(true)
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(decodeString(-722982120 - (-17762), -722982120 - (-1714), seed.toInt()))
        }
        try {
            // The lifetime is checked only before each delay, so a round whose delay finishes
            // after the lifetime ends still refreshes once.
            while (lifetime.isAlive) {
                delay(refreshDelay)
                // A missing allocation does not end the loop: it logs and waits for the next
                // round, so refreshing resumes if the allocation comes back alive.
                if (!client.isActiveAllocationAlive()) {
                    TurnClient.logger.info(decodeString(-722982120 - (-17763), -722982120 - (-15347), seed.toInt()))
                    continue
                }
                try {
                    val allocation: AllocationInfo? = client.getActiveAllocationOrNull()
                    if (allocation != null && allocation.isRefreshRequired()) {
                        client.refreshAllocation()
                    }
                    // Each channel is rebound under its existing channel number to the same peer
                    // address over UDP.
                    for (info: ChannelInfo in client.socket.peersByChannel.values) {
                        if (info.isRefreshRequired()) {
                            client.channelBind(info.channelNumber, TransportAddress(info.peerAddress, Transport.UDP))
                        }
                    }
                } catch (e: TurnError) {
                    TurnClient.logger.error(decodeString(-722982120 - (-17761), -722982120 - (-10427), seed.toInt()), e)
                }
            }
        } catch (e: InterruptedException) {
            TurnClient.logger.info(decodeString(-722982120 - (-17766), -722982120 - 6246, seed.toInt()))
        } catch (cee: CancellationException) {
            TurnClient.logger.info(decodeString(-722982120 - (-17767), 722982120 + 1201, seed.toInt()))
        } catch (e: Throwable) {
            TurnClient.logger.error(decodeString(-722982120 - (-17764), 722982120 - 7602, seed.toInt()), e)
        }
    }

    private companion object {

        /**
         * The two unpack calls fill these slots in sequence, so together they must produce at most
         * nine chunks.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls<String?>(9)

        private val decodedStrings: Array<String?> = arrayOfNulls<String?>(9)

        /**
         * Cycled by character position within a chunk (j % 7) and XORed with the per-literal key.
         */
        private val unpackMasks: IntArray = intArrayOf(99, 59, 60, 4, 57, 80, 28)

        private val decodeTable: IntArray = intArrayOf(104, 182, 6, 136, 58, 196, 228, 254, 101, 255, 237, 78, 119, 172, 129, 92, 21, 65, 235, 23, 173, 170, 138, 53, 52, 201, 157, 102, 14, 94, 141, 213, 231, 185, 106, 122, 149, 15, 190, 98, 220, 162, 44, 164, 132, 186, 27, 218, 161, 242, 34, 31, 54, 7, 59, 22, 216, 81, 13, 153, 212, 232, 74, 83, 217, 148, 79, 178, 139, 204, 223, 184, 144, 116, 187, 2, 70, 150, 95, 219, 42, 209, 183, 108, 9, 25, 215, 111, 160, 17, 174, 191, 175, 188, 194, 91, 43, 246, 100, 230, 105, 147, 180, 60, 29, 73, 252, 71, 199, 192, 47, 30, 152, 154, 88, 63, 238, 19, 93, 121, 20, 131, 66, 46, 26, 177, 113, 89, 130, 51, 124, 120, 206, 208, 142, 110, 227, 200, 225, 45, 11, 64, 171, 159, 112, 125, 5, 35, 145, 84, 32, 193, 202, 41, 198, 168, 210, 133, 1, 251, 76, 115, 57, 211, 10, 33, 197, 62, 253, 140, 16, 40, 248, 224, 229, 80, 117, 127, 86, 87, 82, 126, 96, 8, 55, 250, 146, 103, 118, 163, 169, 166, 214, 241, 249, 203, 69, 128, 167, 67, 109, 195, 38, 156, 39, 28, 0, 49, 236, 77, 137, 234, 221, 18, 123, 143, 134, 48, 243, 68, 244, 179, 207, 3, 114, 4, 240, 155, 85, 176, 226, 151, 24, 97, 75, 50, 107, 245, 165, 189, 56, 99, 222, 72, 37, 158, 247, 36, 205, 135, 12, 181, 233, 61, 90)

        /**
         * The count returned by the first unpack becomes the start index of the second, so the two
         * literals fill consecutive slots.
         */
        init {
            val count = unpack("\u0012\u00cem\u00f8\u00d8\u00da\u009b\u00e0\u00b6=\u00a5\u0091\u00b3o\u00c6\u0004\u00b3QX\u00b0'\u0093K\u00f5n\u00d2v/\u0018&\u00a0\u0009\u00f4o\u00cd'\u008e\u00cfx0zdWY:y\u0003\u0004\u0013\u00c5\u00ba\u00d4\u00fa\u00d0&*C@\u000f\u0089\u00e3\u00fcSO\u00b1s\u00b7=\u0024\u00c8\u00b0\u00a8\u00d8\u00df\u00f8\u0024\u00a4\u001e)\u001a%\u0008\u00d3\u0001\u0001\u001281", '\''.code, 124, 0)
            unpack("\u007f-)d\u00035\u0017^\u0005)\u0007]l\u0015C\u0009\u0022\u000c>9/u-'\u001aYb\u000bq\u0008U&X5\u000e{:T-\u0011b\u0014u0[f]2k\u00d68y\u000d\u00cb@\u001f\u00c0\u00eb\u0083G\u00977\u00a5\u00b8\u00ee\u0083\u00a9\u00e3\u0093&\u0090a\u0088\u000a\u00c1%\u00bfM~}\u005c\u00a6\u0096\u00c2??\u0091)\u00ba\u00a3\u008a^\u00fd\u0096\u00b9XV\u009c-\u0017\u0093\u008e\u00d3\u00f0\u00ce\u00ba\u00ef\u0003\u00f7\u00e0\u009d\u00f5Qr\u00a5\u00fa\u00e9\u0007\u00e7,_~&\u009f \u00d6\u00c6+`j\u0081\u00a29\u00de\u007f(\u0002\u0095>P\u00cb\u00b7\u00a1C\u0019.mb\u0004\u00b1\u00c77\u0089\u009c\u00fe\u0094\u00fe\u001d\u0008\u0090Z\u0093\u0016\u00d6G\u005c\u0099\u00ed\u009c \u0016_qL\u0087t\u00b7\u008f\u0087\u008b?v\u00c6A\u000f\u001b\u00ba\u00e7\u000a\u00fa\u00cb>\u00ee", '/'.code, 81, count)
        }

        // Splits a packed literal into length-prefixed chunks, unmasks each one and stores it.
        private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                // The first chunk's length comes from firstLength, and each later length is read
                // from the character just before that chunk. For example, with firstLength 2 the
                // first chunk is chars 0–1, char 2 gives the next length L, and the next chunk is
                // chars 3 to 2+L. The do-while touches index 0 before testing, so every chunk
                // needs at least one character.
                val chars = packed.substring(offset, offset + length).toCharArray()
                var j = 0
                do {
                    chars[j] = (chars[j].code xor (key xor unpackMasks[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                offset += length
                if (offset >= packed.length) {
                    return count
                }
                length = packed[offset].code
                offset++
            }
        }

        private fun decodeByte(index: Int): Int {
            return if (index !in decodeTable.indices) {
                239
            } else {
                decodeTable[index]
            }
        }

        private fun decodeString(index: Int, mask: Int, seed: Int): String {
            // Only the low 16 bits are kept, and the call sites' arguments must map into 0..8.
            val slot = (index xor seed xor 0xffffc9b5.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {

                val cs = encryptedStrings[slot]!!.toCharArray()

                // The low byte of the first character, looked up in decodeTable, gives a shift
                // that is subtracted from both keys; adding 256 wraps a negative result back into
                // 0..255.
                val shift = decodeByte(cs[0].code and 0xff)

                // The low byte of bits starts the key for even positions, and the second byte
                // starts the key for odd positions.
                val bits = mask xor seed

                var evenKey = (bits and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }

                var oddKey = ((bits and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }

                for (i in cs.indices) {

                    if (i % 2 == 0) {

                        cs[i] = cs[i].code.xor(evenKey).toChar()

                        // Each key is rotated left by 5 within 8 bits and then XORed with the
                        // character just decoded, so characters must be processed in order. For
                        // example, key 1 rotates to 32, and XOR with 'A' (65) gives 97.
                        evenKey = evenKey.shl(5).or(evenKey.ushr(3)).xor(cs[i].code) and 255
                    } else {

                        cs[i] = cs[i].code.xor(oddKey).toChar()

                        oddKey = oddKey.shl(5).or(oddKey.ushr(3)).xor(cs[i].code) and 255
                    }
                }

                // The result is cached, so later calls for the same slot return it without
                // decoding again.
                decodedStrings[slot] = String(cs).intern()
            }

            return decodedStrings[slot]!!
        }
    }
}
