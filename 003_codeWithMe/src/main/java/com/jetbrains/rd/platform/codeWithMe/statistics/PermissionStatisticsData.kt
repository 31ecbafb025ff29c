/*
 * Holds one snapshot of five permission settings and turns it into statistics event data, pairing
 * each setting with an enum event field. The field names are not literal text. When the companion
 * initializes, loadStringTable unpacks length-prefixed chunks from two blobs into a 19-slot table.
 * decodeString then turns a table entry into text on first request and caches it. Companion
 * properties initialize top to bottom, so the key tables, stringTable and stringCache must stay
 * declared above every field that calls decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectEventField
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

data class PermissionStatisticsData(
    val mode: PermissionsMode,
    val file: FileAccessLevel,
    val terminal: TerminalAccessLevel,
    val run: RunAccessLevel,
    val otherToolWindows: ToolWindowAccessLevel,
) {

    /**
     * A getter, so every access builds a new ObjectEventData from the current values, with the
     * pairs in the same order as PERMISSIONS_LIST.
     */
    val statisticsData: ObjectEventData
        get() = ObjectEventData(
            listOf(
                EventPair(PERMISSIONS_MODE_FIELD, mode),
                EventPair(PERMISSIONS_FILE_ACCESS_LEVEL_FIELD, file),
                EventPair(PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD, terminal),
                EventPair(PERMISSIONS_RUN_ACCESS_LEVEL_FIELD, run),
                EventPair(PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD, otherToolWindows)
            )
        )

    companion object {
        // Per-position keys used when unpacking the encoded string chunks
        private val CHUNK_KEYS = intArrayOf(9, 25, 7, 12, 60, 57, 6)

        // Offset table selected by the first character of an encoded string
        private val SHIFT_TABLE = intArrayOf(
            19, 218, 168, 62, 14, 164, 96, 70, 50, 146, 58, 99, 9, 81, 105, 151,
            152, 239, 183, 87, 136, 189, 113, 210, 162, 228, 182, 190, 103, 231, 192, 232,
            69, 203, 242, 7, 119, 204, 143, 185, 230, 177, 126, 127, 124, 83, 3, 254,
            73, 156, 220, 38, 132, 170, 154, 32, 10, 155, 4, 95, 16, 130, 13, 169,
            5, 54, 29, 0, 86, 161, 82, 18, 214, 37, 12, 75, 43, 255, 56, 131,
            176, 117, 138, 67, 47, 251, 167, 191, 165, 184, 250, 45, 109, 61, 11, 246,
            20, 252, 134, 179, 245, 173, 51, 209, 135, 202, 149, 133, 237, 215, 107, 101,
            88, 63, 22, 198, 253, 57, 60, 26, 187, 55, 46, 114, 15, 221, 172, 180,
            158, 123, 118, 174, 122, 139, 207, 106, 171, 76, 110, 68, 227, 224, 92, 49,
            159, 219, 238, 1, 150, 85, 153, 236, 8, 129, 244, 223, 137, 249, 208, 157,
            199, 145, 120, 104, 17, 201, 240, 33, 233, 111, 91, 234, 42, 241, 78, 30,
            142, 175, 125, 53, 65, 59, 160, 66, 206, 225, 178, 217, 100, 98, 212, 115,
            222, 25, 77, 90, 2, 84, 181, 229, 144, 28, 72, 247, 205, 166, 21, 121,
            141, 243, 197, 108, 23, 48, 140, 52, 102, 112, 216, 186, 195, 147, 35, 44,
            194, 116, 6, 128, 93, 74, 39, 64, 235, 80, 24, 226, 200, 71, 27, 188,
            36, 94, 40, 97, 196, 34, 41, 163, 79, 248, 211, 148, 213, 193, 31, 89
        )

        // Filled once during companion initialization, and this needs CHUNK_KEYS above to be
        // assigned already; stringCache has the same 19 slots, and both are indexed by the slot
        // decodeString computes.
        private val stringTable: Array<String?> = loadStringTable()
        private val stringCache = arrayOfNulls<String>(19)

        // Each enum field's name comes from decodeString, and all five calls here pass the same
        // seed argument.
        private val PERMISSIONS_MODE_FIELD = EventFields.Enum(
            decodeString(-1911990808, -1911996801, 112491871415540L.toInt()),
            PermissionsMode::class.java
        )
        private val PERMISSIONS_FILE_ACCESS_LEVEL_FIELD = EventFields.Enum(
            decodeString(-1911990805, -1912002773, 112491871415540L.toInt()),
            FileAccessLevel::class.java
        )
        private val PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD = EventFields.Enum(
            decodeString(-1911990806, 1912007727, 112491871415540L.toInt()),
            TerminalAccessLevel::class.java
        )
        private val PERMISSIONS_RUN_ACCESS_LEVEL_FIELD = EventFields.Enum(
            decodeString(-1911990811, -1912011831, 112491871415540L.toInt()),
            RunAccessLevel::class.java
        )
        private val PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD = EventFields.Enum(
            decodeString(-1911990812, -1911995643, 112491871415540L.toInt()),
            ToolWindowAccessLevel::class.java
        )


        // Shared by both object fields below, so they nest the same five enum fields in the same
        // order.
        private val PERMISSIONS_LIST = arrayOf(
            PERMISSIONS_MODE_FIELD,
            PERMISSIONS_FILE_ACCESS_LEVEL_FIELD,
            PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD,
            PERMISSIONS_RUN_ACCESS_LEVEL_FIELD,
            PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD
        )

        // The two public object fields differ only in their decoded names.
        val PERMISSIONS_FIELD = ObjectEventField(
            decodeString(-1911990809, 1911985035, 112491871415540L.toInt()),
            *PERMISSIONS_LIST
        )
        val PERMISSIONS_CHANGED_FIELD = ObjectEventField(
            decodeString(-1911990810, -1912008098, 112491871415540L.toInt()),
            *PERMISSIONS_LIST
        )

        // Unpacks the length-prefixed encoded chunks of both blobs into the string table
        private fun loadStringTable(): Array<String?> {
            // Each chunk becomes one table entry, and count must not pass 19 or the store
            // overflows the array.
            val table = arrayOfNulls<String>(19)
            var count = 0
            var blob = "nTI\u0019"
            var chunkLength = 4
            // Starting at -1 lets the increment at the top of the loop put the first chunk at 0;
            // after that, the increment steps over the length character that precedes each later
            // chunk.
            var position = -1
            var salt = 32
            var secondBlob = false
            while (true) {
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                for (index in chars.indices) {
                    // The key cycles every 7 characters, and salt (32 for the first blob, 122 for
                    // the second) changes the key for the whole blob.
                    chars[index] = (chars[index].code xor (salt xor CHUNK_KEYS[index % 7])).toChar()
                }
                table[count++] = String(chars).intern()
                position += chunkLength
                if (position < blob.length) {
                    // The character just after a chunk gives the length of the next chunk.
                    chunkLength = blob[position].code
                    continue
                }
                // Ends once the second blob's last chunk reaches its end; the first blob falls
                // through to load the second.
                if (secondBlob) {
                    break
                }
                blob = "\u0001\u001a\u000aO(\u001b\u0001\u0003\u00014\u0001\u0016\u0004\u0018\u0081\u00b4\u00cd\u0004\u0097\u00a4'\u00af\u0008\u00ff\u00dbd\u00c50\u009b\u0097\u00a7\u0003\u00f8\u00fd^\u0012J\u00c3\u00b0\u00fd\u00e8\u00a4\u00e1TEwo\u0091\u00bdq\u008c\u000e\u001d*\u000b\u00e3&cz\u00d0q\u0099A\u00ad\u0011^\u0013{\u000ap\u00ff\u00b2\u00c1\u00d5W\u0024\u00d3oo\u001e\u0085\u00b6W\u00ef6\u00fb\u0001?\u0001\u0024\u001e\u00b1\u00cf\u000dG\u001d\u00d6 \u00b5\u009a\u008f\u0098\u00cf\u00c6\u00c3\u00e7\u001d\u00df\u00cd\u008b\u0003\u008e\u0007\u0085\u00dfx2\u00c0V\u00e4\u00f3\u0007\u0080p\u00ccY\u00b6\u0087\u00be\u000bg\u00b2\u0022\u000d%\u0088E\u00a4aHF\u00066,\u000e\u00cez\u00b2\u0013\u00f0\u00eb\u00cb7z\u00f4\u00ec\u0018\u0022\u00a1\u00b0\u0008\u0013fY\u00ec\u00a7v\u00b9"
                chunkLength = 6
                position = -1
                salt = 122
                secondBlob = true
            }
            return table
        }

        // Decodes a table entry on first use and caches the result
        private fun decodeString(index: Int, key: Int, seed: Int): String {
            // Only the low 16 bits are kept, and the result must fall in 0..18 for both arrays.
            val slot = (index xor seed xor 0x7919) and 0xffff
            if (stringCache[slot] == null) {
                val chars = stringTable[slot]!!.toCharArray()
                // The low byte of the first stored character picks the shift from the 256-entry
                // table.
                val shift = SHIFT_TABLE[chars[0].code and 0xff]
                val mixed = key xor seed
                // Two bytes of key xor seed each have the shift subtracted and are wrapped into
                // 0..255; for example, a byte of 10 with shift 19 gives -9, which becomes 247.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys, so each output character
                // depends on all earlier characters of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and then mixes in the just-decoded
                        // character; for example, key 1 becomes 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Once cached, later calls with the same slot return the stored string without
                // decoding again.
                stringCache[slot] = String(chars).intern()
            }
            return stringCache[slot]!!
        }
    }

    override fun toString(): String {
        // Alternates decoded labels with the five property values and uses its own seed, which
        // differs from the one the field names use.
        return decodeString(-299415646, -299423638, 101867734908597L.toInt()) + mode +
            decodeString(-299415645, 299412213, 101867734908597L.toInt()) + file +
            decodeString(-299415620, -299415691, 101867734908597L.toInt()) + terminal +
            decodeString(-299415619, -299422017, 101867734908597L.toInt()) + run +
            decodeString(-299415618, -299407128, 101867734908597L.toInt()) + otherToolWindows + ""
    }
}
