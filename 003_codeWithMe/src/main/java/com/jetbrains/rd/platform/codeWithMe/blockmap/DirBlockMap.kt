/*
 * Declares a serializable description of a directory's block map: file entries, chunk entries, an
 * algorithm name and three chunk-size bounds with defaults of 512, 16384 and 2048. The default
 * algorithm name comes from a private string table, whose init block unpacks two blobs into slots.
 * A call to get then turns a slot into a String and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding.
 */
@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks: List<ChunkInfo> = emptyList(),
  val algorithm: String = DirBlockMapStrings.get(-1751881620 - 22507, -1751881620 - 25889, 69700481159254L.toInt()),
  val minSize: Int = 512,
  val maxSize: Int = 16384,
  val normalSize: Int = 2048,
)

/**
 * Holds the class's encoded string table and decodes its entries on first use.
 */
private object DirBlockMapStrings {
  /**
   * Cycled by character position in unpack, so position 7 reuses entry 0.
   */
  private val CHUNK_MASK = intArrayOf(49, 81, 98, 25, 45, 57, 92)

  /**
   * Indexed by the low byte of a slot's first character to pick the starting shift in get.
   */
  private val SHIFTS = intArrayOf(
    22, 91, 36, 20, 27, 107, 228, 73, 112, 23, 109, 166, 163, 168, 174, 5,
    153, 155, 208, 61, 70, 59, 196, 106, 250, 245, 47, 95, 19, 28, 211, 116,
    118, 128, 66, 13, 246, 169, 76, 233, 152, 120, 159, 218, 33, 18, 182, 205,
    96, 156, 77, 130, 203, 213, 72, 93, 249, 50, 189, 225, 135, 40, 133, 252,
    127, 204, 180, 7, 45, 79, 78, 94, 240, 3, 108, 41, 236, 121, 192, 241,
    111, 167, 8, 195, 243, 75, 48, 86, 237, 248, 143, 6, 1, 68, 67, 105,
    42, 115, 44, 176, 88, 193, 197, 124, 149, 138, 83, 255, 171, 244, 35, 217,
    202, 54, 251, 71, 199, 151, 198, 144, 85, 148, 102, 55, 173, 219, 110, 46,
    247, 38, 74, 150, 201, 191, 129, 14, 147, 53, 37, 254, 183, 200, 125, 242,
    80, 9, 89, 215, 97, 26, 212, 39, 184, 185, 82, 0, 136, 190, 25, 154,
    214, 12, 34, 178, 239, 221, 161, 134, 119, 101, 223, 238, 164, 227, 100, 131,
    158, 172, 210, 216, 60, 92, 126, 87, 90, 186, 206, 2, 177, 194, 15, 103,
    98, 52, 4, 17, 62, 230, 43, 165, 65, 175, 58, 21, 122, 49, 140, 146,
    207, 57, 32, 139, 226, 142, 181, 229, 235, 99, 30, 117, 232, 157, 69, 224,
    16, 29, 51, 81, 63, 188, 132, 231, 222, 56, 209, 145, 137, 162, 24, 11,
    84, 104, 114, 220, 160, 123, 179, 234, 31, 253, 187, 64, 170, 141, 10, 113,
  )

  private val encoded: Array<String?>
  /**
   * A null entry means the slot has not been produced yet.
   */
  private val decoded = arrayOfNulls<String>(17)

  init {
    val result = arrayOfNulls<String>(17)
    // The returned count carries the next free slot into the second call, so its strings follow
    // the first blob's.
    var count = unpack("l\u0016\u0024q#B\u000c=#", 9, 62, result, 0)
    count = unpack("\u0018s1%v\u0022\u00016\u000an\u009b]g\u00df\u0014\u009fsH\u000d", 6, 107, result, count)
    encoded = result
  }

  // Each blob is a sequence of chunks; every chunk after the first is preceded by its length.
  private fun unpack(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      val chars = blob.substring(pos, pos + length).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
      }
      into[count++] = String(chars).intern()
      pos += length
      if (pos >= blob.length) {
        return count
      }
      // Every chunk after the first is prefixed by one character whose code is its length, hence
      // the extra step past it.
      length = blob[pos].code
      pos++
    }
  }

  fun get(index: Int, seed1: Int, seed2: Int): String {
    // The result must be below 17, or the array lookups throw.
    val slot = (index xor seed2 xor 0xffff80d4.toInt()) and 0xffff
    decoded[slot]?.let { return it }
    val chars = encoded[slot]!!.toCharArray()
    val shift = SHIFTS[chars[0].code and 0xff]
    val seed = seed1 xor seed2
    // Subtracting and wrapping keeps the key in 0..255; a low byte of 10 with shift 22 gives -12,
    // then 244.
    var even = (seed and 0xff) - shift
    if (even < 0) {
      even += 256
    }
    var odd = ((seed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor even).toChar()
        // Rotates the 8-bit key right by 3 and mixes in the character just produced, so each
        // output depends on the earlier ones at the same parity.
        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
      } else {
        chars[j] = (chars[j].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
      }
    }
    val value = String(chars).intern()
    decoded[slot] = value
    return value
  }
}
