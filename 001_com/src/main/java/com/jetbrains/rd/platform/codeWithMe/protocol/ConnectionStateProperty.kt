/*
 * Holds a connection's state as a reactive property whose transitions follow fixed rules. From
 * NOT_CONNECTED or CONNECTED the value may move to any other state except back to NOT_CONNECTED,
 * while FAULTED, DECLINED and CLOSED never change again. Every write goes through setValueNoFire
 * under one lock, which commits the value and reports whether it changed; only then, outside the
 * lock, is the change signal fired. advise replays the current value before subscribing, and the
 * companion decodes the message text of the exceptions thrown for refused transitions.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.CLOSED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.CONNECTED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.DECLINED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.FAULTED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.NOT_CONNECTED
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ConnectionStateProperty : IProperty<ConnectionState> {
    private val lock = ReentrantLock()
    /**
     * Volatile so the getter can read without the lock and still see the latest committed state;
     * only setValueNoFire writes it.
     */
    @Volatile
    private var valueBackingField: ConnectionState = NOT_CONNECTED

    override var value: ConnectionState
        get() = valueBackingField
        set(newValue) {
            // A repeated or ignored value returns false here, so subscribers hear nothing, and a
            // refused transition throws before anything fires.
            if (!setValueNoFire(newValue)) return
            _change.fire(newValue)
        }

    override fun set(newValue: ConnectionState) {
        value = newValue
    }

    /**
     * Unlike the value setter, this does nothing when the state is already terminal: after
     * FAULTED, setIfNotTerminal(CONNECTED) leaves FAULTED in place without throwing. From
     * CONNECTED, asking for NOT_CONNECTED still throws.
     */
    fun setIfNotTerminal(newValue: ConnectionState) {
        // The check and the write share one lock hold, so no other writer can reach a terminal
        // state between them; the lock is reentrant, so the nested withLock in setValueNoFire does
        // not block.
        val fired = lock.withLock {
            if (value == NOT_CONNECTED || value == CONNECTED) {
                return@withLock setValueNoFire(newValue)
            }

            return@withLock false
        }

        // The signal fires after the lock is released, and only when a value was actually
        // committed.
        if (fired) {
            _change.fire(newValue)
        }
    }

    // Terminal states (FAULTED, DECLINED, CLOSED) only accept repeated terminal values, which are ignored.
    private fun setValueNoFire(newValue: ConnectionState): Boolean = lock.withLock {
        val stringKey = 36305936183231L.toInt()
        // Equality is checked before any rule, so repeating any state, NOT_CONNECTED included, is
        // a no-op that returns false.
        if (valueBackingField == newValue) {
            return@withLock false
        }

        when {
            // A return to NOT_CONNECTED from any other state throws an IllegalStateException
            // through error, with the current state built into the message.
            newValue == NOT_CONNECTED -> error(
                decryptString(-577625490 - 4812, 577625490 - 18109, stringKey) + valueBackingField +
                    decryptString(-577625490 - 4811, -577625490 - 1290, stringKey)
            )

            valueBackingField is FAULTED -> {
                when (newValue) {
                    is NOT_CONNECTED -> error(decryptString(-577625490 - 4810, 577625490 - 257, stringKey))
                    is FAULTED, is CLOSED -> {
                        // FAULTED to CLOSED is swallowed: the value stays FAULTED and nothing
                        // fires.
                        return@withLock false
                    }
                    is DECLINED -> error(
                        decryptString(-577625490 - 4809, 577625490 - 7772, stringKey) + valueBackingField +
                            decryptString(-577625490 - 4808, -577625490 - -16964, stringKey) + newValue
                    )
                    is CONNECTED -> error(
                        decryptString(-577625490 - 4807, 577625490 - 8934, stringKey) + valueBackingField +
                            decryptString(-577625490 - 4806, -577625490 - -15807, stringKey) + newValue
                    )
                }
            }

            valueBackingField is DECLINED -> {
                when (newValue) {
                    is NOT_CONNECTED -> error(decryptString(-577625490 - 4805, 577625490 - 22854, stringKey))
                    is CLOSED, is DECLINED -> {
                        // DECLINED ignores a later CLOSED in the same way.
                        return@withLock false
                    }
                    is FAULTED, is CONNECTED -> error(
                        decryptString(-577625490 - 4807, 577625490 - 8934, stringKey) + valueBackingField +
                            decryptString(-577625490 - 4806, -577625490 - -15807, stringKey) + newValue
                    )
                }
            }

            valueBackingField is CLOSED -> {
                when (newValue) {
                    is NOT_CONNECTED -> error(decryptString(-577625490 - 4805, 577625490 - 22854, stringKey))
                    is CLOSED -> {
                        return@withLock false
                    }
                    is FAULTED, is CONNECTED, is DECLINED -> error(
                        decryptString(-577625490 - 4807, 577625490 - 8934, stringKey) + valueBackingField +
                            decryptString(-577625490 - 4806, -577625490 - -15807, stringKey) + newValue
                    )
                }
            }
        }

        // Reached only from NOT_CONNECTED or CONNECTED, because every terminal branch above either
        // returns or throws. For example, NOT_CONNECTED to CONNECTED and then CONNECTED to FAULTED
        // both commit and return true.
        valueBackingField = newValue
        return@withLock true
    }

    override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
        // With a dead lifetime the handler gets neither the initial call nor a subscription.
        if (!lifetime.isAlive) return

        // Holding the lock means no transition can commit between reading the current value and
        // subscribing.
        lock.withLock {
            handler(value)
            change.advise(lifetime, handler)
        }
    }

    private val _change = Signal<ConnectionState>()
    override val change: ISource<ConnectionState> = _change

    private companion object {
        /**
         * Picked by character position modulo 7 and combined with the blob key for each character.
         */
        private val BLOB_MASKS = intArrayOf(76, 60, 45, 106, 126, 38, 75)

        /**
         * Has 256 entries, so the low byte of a stored string's first character always selects a
         * valid shift.
         */
        private val KEY_TABLE = intArrayOf(
            152, 238, 2, 41, 45, 181, 79, 149, 30, 209, 19, 54, 162, 99, 137, 200,
            56, 18, 254, 85, 64, 29, 225, 53, 170, 172, 174, 139, 119, 11, 142, 37,
            228, 140, 196, 63, 217, 151, 88, 57, 253, 236, 104, 125, 129, 244, 146, 216,
            163, 28, 193, 40, 13, 130, 250, 34, 24, 233, 160, 131, 135, 232, 36, 202,
            231, 247, 126, 155, 46, 148, 86, 189, 26, 120, 206, 205, 121, 21, 14, 207,
            191, 220, 224, 235, 97, 223, 80, 150, 211, 255, 5, 229, 4, 91, 136, 111,
            175, 204, 94, 127, 33, 213, 9, 82, 55, 47, 134, 212, 58, 187, 215, 245,
            113, 194, 89, 230, 68, 110, 184, 249, 153, 173, 227, 122, 157, 168, 199, 10,
            102, 100, 12, 117, 81, 108, 183, 145, 59, 44, 87, 61, 109, 70, 27, 22,
            49, 192, 107, 35, 73, 246, 114, 251, 132, 112, 69, 95, 42, 252, 118, 241,
            178, 176, 66, 138, 8, 48, 78, 75, 76, 39, 198, 221, 123, 50, 143, 133,
            74, 72, 201, 124, 106, 164, 240, 177, 248, 154, 105, 25, 71, 165, 60, 51,
            116, 84, 218, 166, 92, 67, 147, 17, 214, 7, 32, 156, 239, 77, 208, 20,
            222, 195, 83, 43, 167, 243, 65, 190, 128, 6, 1, 96, 98, 23, 52, 115,
            16, 158, 186, 179, 159, 180, 101, 219, 15, 203, 3, 185, 242, 197, 144, 93,
            169, 31, 90, 237, 141, 226, 234, 188, 171, 62, 103, 161, 210, 0, 38, 182
        )

        private val encryptedStrings: Array<String?>
        /**
         * A lazily filled cache that runs parallel to encryptedStrings, with the same 14 slots.
         */
        private val decryptedStrings = arrayOfNulls<String>(14)

        init {
            val strings = arrayOfNulls<String>(14)
            // The first blob is exactly 8 characters long, so it yields one chunk and returns 1;
            // the second call fills the slots from index 1.
            val count = decodeBlob("F[7|JAsg", 82, strings, 0)
            decodeBlob("E:&p_-BL\u0011\u009c\u00c1o\u00eb\u00e7\u00dc\u00c7\u0099\u00fb<h\u00d9\u00d4\u00f4\u00ca\u0087B\u0016\u00f3.\u0082x\u00b0V\u00fd\u0014-\u00f7>\u00ebHyg\u0002\u00bdr\u00b5\u0081A?.Y\u0004\u00d7S\u00f0\u00cb%{\u00a7`\u00e3R\u00a5\u0085\u00e4\u00a9\u0087CS\u00c5\u00d6\u0086\u0012\u00f3\u007f\u0016\u00dc\u0016(\u00a5\u00ce\u000f\u00c5[J-\u00f8\u0081\u0014\u0093\u001c)\u00d2\u00d4\u008d\u00f0\u0011(5\u00f9u5\u000f\u009d\u00e3\u00b0s\u00010\u00f9\u00c9o \u00f6\u0004h\u00ce\u00ff\u00f3'\u0005\u0096\u0015\u00a6\u00e2\u000a\u0022\u00b9\u0080\u00c5V\u0099\u0024\u000c@?J\u0082\u00cd\u0084\u00feI\u0008\u00d5L=w\u009a.\u00b5Y\u0089\u0080\u00d5\u00d9S\u00fd\u00fb\u0095\u0005{H\u009d!\u00d77\u00acfi\u001f'B\u00dfJ\u00f8F\u0008\u0096\u00d8\u001dK\u00bar\u0006\u008c\u008fI\u00ec\u00c5q\u00e6\u00cdeM\u00ab\u00b1\u00b0H\u00f8\u00a5-d\u00a0\u0013\u00cb\u00d6D\u0099\u00d1\u0010P\u000bQ\u00ec\u00d6\u00e0PaC\u0084\u0084", 115, strings, count)
            encryptedStrings = strings
        }

        // Splits a blob into length-prefixed chunks (the first one is 8 chars long) and unmasks each chunk.
        private fun decodeBlob(blob: String, blobKey: Int, target: Array<String?>, start: Int): Int {
            var count = start
            // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk
            // and later steps past each length character. Chunk 0 covers 0..7, a length L is read
            // at 8, and the next chunk covers 9..8+L.
            var position = -1
            var chunkLength = 8
            while (true) {
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                for (index in chars.indices) {
                    chars[index] = (chars[index].code xor (blobKey xor BLOB_MASKS[index % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                position += chunkLength
                if (position >= blob.length) {
                    return count
                }
                chunkLength = blob[position].code
            }
        }

        // Decodes an obfuscated string constant selected by table index and key pair, caching the result.
        private fun decryptString(selector: Int, seed: Int, mask: Int): String {
            // The low 16 bits of the combined values choose the slot in both arrays.
            val index = (selector xor mask xor -0x1fe1) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            val shift = KEY_TABLE[chars[0].code and 0xff]
            val mixed = seed xor mask
            // The even-position key is the low byte of seed xor mask minus the table shift,
            // wrapped into 0..255. A low byte of 10 with a shift of 30 gives -20 + 256 = 236; the
            // odd key does the same with the second byte.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Each key rotates right by 3 within a byte and is mixed with the character
                    // just decoded, so characters must be processed in order.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // The result is cached so the loop runs at most once per slot; every caller in this
            // class calls in while holding the lock.
            decryptedStrings[index] = decoded
            return decoded
        }
    }
}
