/*
 * Defines a serializable directory block map that holds file entries, chunk entries and chunking
 * size parameters, and takes its default algorithm name from a string table built when the class
 * loads. The companion's init splits two packed blobs into segment strings, unmasking each segment
 * with a per-blob key and a repeating seven-entry mask. decodeString then turns one entry into its
 * final text with a rolling two-key xor and caches the result. Companion initialization fills the
 * table before any default value can call decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks: List<ChunkInfo> = emptyList(),
  val algorithm: String = decodeString(82836240 + 18920, -82836240 - 12853, 53824447311067L.toInt()),
  val minSize: Int = 512,
  val maxSize: Int = 16 * 1024,
  val normalSize: Int = 2048
) {
  companion object {
    /**
     * Both arrays share the same indexes, and a decoded slot stays null until that index is first
     * requested.
     */
    private val encodedStrings = arrayOfNulls<String>(17)
    private val decodedStrings = arrayOfNulls<String>(17)

    // Per-position mask applied while splitting the packed string blobs
    private val SEGMENT_MASK = intArrayOf(61, 100, 114, 70, 29, 118, 51)

    // Key substitution table, indexed by the low byte of a string's first char
    private val KEY_TABLE = intArrayOf(
      107, 85, 48, 241, 142, 100, 127, 1, 96, 11, 157, 162, 0, 34, 211, 3,
      253, 174, 213, 46, 169, 36, 70, 186, 44, 206, 254, 243, 212, 74, 119, 101,
      175, 60, 24, 52, 215, 242, 122, 84, 111, 199, 196, 53, 79, 249, 176, 214,
      89, 42, 77, 239, 69, 188, 120, 15, 163, 4, 121, 183, 251, 78, 147, 190,
      184, 26, 164, 228, 110, 168, 210, 133, 16, 224, 161, 180, 54, 209, 232, 234,
      91, 80, 87, 137, 201, 189, 57, 83, 98, 146, 141, 182, 93, 49, 235, 29,
      187, 12, 132, 45, 217, 5, 2, 181, 128, 222, 177, 226, 219, 95, 148, 223,
      218, 160, 238, 9, 7, 220, 8, 131, 240, 208, 22, 207, 94, 103, 145, 68,
      202, 38, 255, 221, 179, 129, 167, 135, 37, 236, 99, 32, 117, 31, 62, 67,
      123, 86, 250, 185, 118, 159, 143, 105, 55, 152, 156, 126, 33, 28, 116, 72,
      136, 113, 39, 153, 237, 216, 115, 125, 10, 231, 43, 198, 97, 76, 21, 227,
      138, 102, 65, 64, 20, 197, 203, 170, 25, 56, 82, 230, 192, 13, 205, 41,
      90, 154, 50, 23, 109, 247, 144, 172, 150, 140, 229, 166, 244, 61, 92, 63,
      104, 47, 248, 106, 151, 112, 178, 114, 88, 245, 81, 14, 18, 59, 149, 204,
      17, 108, 19, 171, 191, 30, 193, 200, 173, 27, 134, 195, 246, 155, 75, 139,
      51, 158, 194, 73, 233, 130, 165, 124, 71, 252, 66, 58, 40, 225, 35, 6
    )

    init {
      // Splits two length-prefixed blobs into the encoded string table
      var blob = "G\u0012\u00111I\u001ebG\u001c"
      var key = 16
      var position = -1
      var segmentLength = 9
      var index = 0
      var onFirstBlob = true
      while (true) {
        // position starts at -1 so the first increment lands on 0. Later increments step past the
        // length char that was just read.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          // Each char is xored with the blob key combined with mask entry j % 7, and the mask
          // restarts at every segment.
          chars[j] = (chars[j].code xor (key xor SEGMENT_MASK[j % 7])).toChar()
          j++
        } while (j < chars.size)
        encodedStrings[index++] = String(chars).intern()
        position += segmentLength
        // If chars remain, the char at position gives the next segment's length. Otherwise the
        // loop switches to the second blob or stops.
        if (position < blob.length) {
          segmentLength = blob[position].code
          continue
        }
        if (!onFirstBlob) {
          break
        }
        onFirstBlob = false
        // The second blob has its own key and first-segment length, while index keeps counting so
        // its strings follow those of the first blob.
        blob = "JM\u0000g-\u0001\u0001B\u0008\u00f7\u008eO.T\u00aaxD"
        key = 70
        position = -1
        segmentLength = 6
      }
    }

    // Decodes and caches an entry of the encoded string table
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The index is the low 16 bits of selector xor salt xor a constant, so callers must pass
      // values that land on a filled slot.
      val index = (selector xor salt xor 0xffffa820.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val tableKey = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - tableKey
        // A negative key wraps into 0..255. For example, a low byte of 10 with a table value of 30
        // gives -20, which becomes 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by
        // three within eight bits and xored with the decoded char, so each output depends on the
        // earlier ones of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The interned result is cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
