/*
 * Bundles a snapshot of five permission settings and turns it into structured event-log data. The
 * companion object builds one enum event field per setting. It also builds two public object
 * fields that each nest all five. getStatisticsData pairs each stored value with its matching enum
 * field, so the result fits either object field. Field names are not literals: at class
 * initialization unpackStrings expands a packed table, then decodeString produces each field's
 * name from it. Property initializers run top to bottom, so the enum fields must come before
 * PERMISSIONS_LIST and the object fields that read them.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectEventField
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/**
 * Immutable value whose five properties are the only input of getStatisticsData; equality,
 * hashCode and copy come from being a data class.
 */
data class PermissionStatisticsData(
  val mode: PermissionsMode,
  val file: FileAccessLevel,
  val terminal: TerminalAccessLevel,
  val run: RunAccessLevel,
  val otherToolWindows: ToolWindowAccessLevel,
) {
  /**
   * Builds one EventPair per property, in the same order as PERMISSIONS_LIST; each pair uses the
   * enum field declared for that property's type, so the value types line up.
   */
  fun getStatisticsData(): ObjectEventData = ObjectEventData(listOf(
    EventPair(PERMISSIONS_MODE_FIELD, mode),
    EventPair(PERMISSIONS_FILE_ACCESS_LEVEL_FIELD, file),
    EventPair(PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD, terminal),
    EventPair(PERMISSIONS_RUN_ACCESS_LEVEL_FIELD, run),
    EventPair(PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD, otherToolWindows),
  ))
  companion object {
    // Encoded string table and the cache of decoded entries; both must exist before the fields below.
    private val strings : Array<String?> = unpackStrings()
    // One slot per table entry, matching the 19 entries unpacked; a null slot means that entry has
    // not been decoded yet.
    private val decodedStrings : Array<String?> = arrayOfNulls<String?>(19)
    // Each enum field gets its name from decodeString during companion initialization; all calls
    // here pass the same seed argument and differ only in their index and salt expressions.
    private val PERMISSIONS_MODE_FIELD = EventFields.Enum(
      decodeString(565042770 - 30076, 565042770 - (-31022 and 0xffff), 9027456259066L.toInt()),
      PermissionsMode::class.java)
    private val PERMISSIONS_FILE_ACCESS_LEVEL_FIELD = EventFields.Enum(
      decodeString(565042770 - 30077, 565042770 - 27963, 9027456259066L.toInt()),
      FileAccessLevel::class.java)
    private val PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD = EventFields.Enum(
      decodeString(565042770 - 30078, 565042770 - (-24362 and 0xffff), 9027456259066L.toInt()),
      TerminalAccessLevel::class.java)
    private val PERMISSIONS_RUN_ACCESS_LEVEL_FIELD = EventFields.Enum(
      decodeString(565042770 - 30071, -565042770 + 32378, 9027456259066L.toInt()),
      RunAccessLevel::class.java)
    private val PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD = EventFields.Enum(
      decodeString(565042770 - 30072, -565042770 + (-29550 and 0xffff), 9027456259066L.toInt()),
      ToolWindowAccessLevel::class.java)
    // Shared by both object fields below, so they describe the same five members in the same
    // order.
    private val PERMISSIONS_LIST : Array<EnumEventField<*>> = arrayOf<EnumEventField<*>>(
      PERMISSIONS_MODE_FIELD,
      PERMISSIONS_FILE_ACCESS_LEVEL_FIELD,
      PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD,
      PERMISSIONS_RUN_ACCESS_LEVEL_FIELD,
      PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD)
    // The two public object fields differ only in their decoded names; either can carry the data
    // built by getStatisticsData.
    val PERMISSIONS_FIELD = ObjectEventField(
      decodeString(565042770 - 30073, 565042770 - (-23861 and 0xffff), 9027456259066L.toInt()),
      *PERMISSIONS_LIST)
    val PERMISSIONS_CHANGED_FIELD = ObjectEventField(
      decodeString(565042770 - 30074, -565042770 + (-12400 and 0xffff), 9027456259066L.toInt()),
      *PERMISSIONS_LIST)

    // Builds the encoded string table from two packed segments of length-prefixed chunks.
    private fun unpackStrings(): Array<String?> {
      // Sized to hold every entry of both segments; a segment yielding more chunks than fit would
      // throw ArrayIndexOutOfBoundsException.
      val unpacked = arrayOfNulls<String>(19)
      // This segment is exactly four chars with a first length of four, so it yields a single
      // entry and returns count 1, the start slot for the next segment.
      val count = unpackSegment("H\u0024\u0015Q", 4, 41, unpacked, 0)
      // Its return value is not needed because the table is filled in place.
      unpackSegment("q'\u0005]\u000cv\u0001\u005c\u0001C\u0001F\u0004\u0085\u0004\u009c\u001c\u0004\u0002#\u000e>\u0008\u00b0<\u0016X\u00bf@A\u00b0\u0003\u0019\u000a\u00f9\u0012\u0004)\u00e2\u00c1cK\u00b7\u00c5\u00e6\u00dezew\u00c8\u00b9P \u0080\u000b`u\u0088qlx)\u000c\u00d2#\u00d0\u0013U\u0097.-\u00b8\u00f3\u00b3}\u0081\u000d\u00bau\u00cc\u00e1\u0080\u00b2\u00b2\u00eb\u0091", 6, 29, unpacked, count)
      return unpacked
    }

    // The first chunk has the given length; every following chunk is preceded by a char holding its length.
    private fun unpackSegment(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
      // count is the next free slot in into; offset points at the first char of the current chunk,
      // past its length char.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        // A do-while touches chars[0] before checking the size, so every chunk must be at least
        // one char long or this throws.
        do {
          // Masks repeat with period seven, so positions 0 and 7 of a chunk get the same mask;
          // each mask is further combined with seed before the xor.
          val mask = when (index % 7) {
            0 -> 10
            1 -> 127
            2 -> 119
            3 -> 42
            4 -> 120
            5 -> 30
            else -> 34
          }
          // Because xor is its own inverse, applying the same seed and mask sequence to the result
          // would restore the packed chars.
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interned so equal strings share one instance from the JVM string pool.
        into[count++] = String(chars).intern()
        offset += length
        // Stops once the chunk ends at or past the end of packed; a length char pointing beyond
        // the end would make substring throw instead.
        if (offset >= packed.length) return count
        // The char right after a chunk holds the next chunk's length as its code; for example, a
        // code of 6 means the next six chars form one entry.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decodeString(index: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must be an index below 19 for both arrays.
      val slot = (index xor seed xor 0xffffbb29.toInt()) and 0xffff
      val cached = decodedStrings[slot]
      // A cached entry skips all work, so each slot is decoded at most once per class load.
      if (cached != null) return cached
      // The slot must have been filled by unpackStrings and be non-empty, since both !! and
      // chars[0] would otherwise throw.
      val chars = strings[slot]!!.toCharArray()
      // Only the low byte of the first encoded char picks the shift; the listed cases cover 0
      // through 254, so the else branch applies only to 255.
      val shift = when (chars[0].code and 0xff) {
        0 -> 149
        1 -> 71
        2 -> 32
        3 -> 65
        4 -> 108
        5 -> 60
        6 -> 234
        7 -> 47
        8 -> 138
        9 -> 36
        10 -> 172
        11 -> 119
        12 -> 102
        13 -> 3
        14 -> 86
        15 -> 116
        16 -> 52
        17 -> 157
        18 -> 18
        19 -> 62
        20 -> 133
        21 -> 122
        22 -> 247
        23 -> 81
        24 -> 64
        25 -> 58
        26 -> 159
        27 -> 38
        28 -> 55
        29 -> 208
        30 -> 177
        31 -> 158
        32 -> 227
        33 -> 201
        34 -> 147
        35 -> 166
        36 -> 7
        37 -> 162
        38 -> 111
        39 -> 79
        40 -> 23
        41 -> 19
        42 -> 156
        43 -> 190
        44 -> 49
        45 -> 87
        46 -> 230
        47 -> 216
        48 -> 244
        49 -> 25
        50 -> 10
        51 -> 219
        52 -> 239
        53 -> 141
        54 -> 200
        55 -> 126
        56 -> 41
        57 -> 84
        58 -> 90
        59 -> 76
        60 -> 199
        61 -> 183
        62 -> 178
        63 -> 88
        64 -> 187
        65 -> 185
        66 -> 146
        67 -> 67
        68 -> 68
        69 -> 114
        70 -> 254
        71 -> 209
        72 -> 212
        73 -> 39
        74 -> 117
        75 -> 80
        76 -> 43
        77 -> 245
        78 -> 246
        79 -> 66
        80 -> 13
        81 -> 130
        82 -> 164
        83 -> 184
        84 -> 22
        85 -> 42
        86 -> 51
        87 -> 110
        88 -> 128
        89 -> 233
        90 -> 75
        91 -> 20
        92 -> 121
        93 -> 174
        94 -> 105
        95 -> 211
        96 -> 135
        97 -> 204
        98 -> 218
        99 -> 70
        100 -> 152
        101 -> 220
        102 -> 170
        103 -> 236
        104 -> 26
        105 -> 21
        106 -> 14
        107 -> 1
        108 -> 37
        109 -> 237
        110 -> 253
        111 -> 29
        112 -> 173
        113 -> 251
        114 -> 40
        115 -> 78
        116 -> 50
        117 -> 250
        118 -> 144
        119 -> 118
        120 -> 168
        121 -> 197
        122 -> 46
        123 -> 222
        124 -> 113
        125 -> 48
        126 -> 100
        127 -> 15
        128 -> 243
        129 -> 0
        130 -> 194
        131 -> 151
        132 -> 165
        133 -> 223
        134 -> 181
        135 -> 171
        136 -> 188
        137 -> 12
        138 -> 191
        139 -> 136
        140 -> 5
        141 -> 59
        142 -> 54
        143 -> 33
        144 -> 241
        145 -> 232
        146 -> 123
        147 -> 16
        148 -> 242
        149 -> 189
        150 -> 131
        151 -> 53
        152 -> 186
        153 -> 109
        154 -> 229
        155 -> 225
        156 -> 45
        157 -> 72
        158 -> 193
        159 -> 226
        160 -> 63
        161 -> 34
        162 -> 150
        163 -> 148
        164 -> 95
        165 -> 6
        166 -> 175
        167 -> 179
        168 -> 215
        169 -> 198
        170 -> 210
        171 -> 248
        172 -> 182
        173 -> 252
        174 -> 132
        175 -> 202
        176 -> 195
        177 -> 97
        178 -> 96
        179 -> 4
        180 -> 129
        181 -> 17
        182 -> 103
        183 -> 214
        184 -> 93
        185 -> 235
        186 -> 24
        187 -> 74
        188 -> 35
        189 -> 73
        190 -> 231
        191 -> 98
        192 -> 85
        193 -> 240
        194 -> 143
        195 -> 9
        196 -> 142
        197 -> 238
        198 -> 176
        199 -> 11
        200 -> 160
        201 -> 203
        202 -> 213
        203 -> 169
        204 -> 56
        205 -> 112
        206 -> 145
        207 -> 115
        208 -> 180
        209 -> 255
        210 -> 92
        211 -> 91
        212 -> 101
        213 -> 154
        214 -> 28
        215 -> 207
        216 -> 82
        217 -> 57
        218 -> 224
        219 -> 120
        220 -> 89
        221 -> 127
        222 -> 2
        223 -> 140
        224 -> 69
        225 -> 153
        226 -> 30
        227 -> 221
        228 -> 205
        229 -> 167
        230 -> 217
        231 -> 124
        232 -> 31
        233 -> 77
        234 -> 61
        235 -> 206
        236 -> 139
        237 -> 27
        238 -> 161
        239 -> 106
        240 -> 107
        241 -> 163
        242 -> 8
        243 -> 228
        244 -> 125
        245 -> 134
        246 -> 99
        247 -> 137
        248 -> 83
        249 -> 192
        250 -> 196
        251 -> 44
        252 -> 104
        253 -> 155
        254 -> 94
        else -> 249
      }
      // Bits 0-7 of salt xor seed start the even-position key and bits 8-15 start the odd-position
      // key, each lowered by shift.
      val mask = salt xor seed
      var evenKey = (mask and 0xff) - shift
      // Wraps into 0..255; for example, a low byte of 10 with a shift of 32 gives -22, which
      // becomes 234.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mask and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions form two independent streams, so a change to one char alters only
      // later chars of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key rotates right by three within eight bits and is mixed with the char just
          // decoded; for example, a key of 1 becomes 32 before the xor. Because each key depends
          // on earlier output, decoding must run from position 0 forward.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stored before returning, so later calls for this slot return at the cache check above.
      decodedStrings[slot] = decoded
      return decoded
    }

  }
}
