/*
 * Keeps an on-disk cache of DirBlockMap indexes, one per directory, under storagePath. register
 * builds a map with createDirBlockMap, writes it in ProtoBuf form into a folder named by
 * getPathHash(dir), and writes dir's path beside it so getAllIndexes can recover the source
 * directory. get and register reuse a stored index only while nothing under dir is newer than the
 * index file; otherwise the stale file is deleted and register rebuilds it. File names and
 * messages come from a companion string table that is unpacked once and decoded lazily into a
 * cache.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class IndexManager(private val storagePath: String) {
  init {
    val pathToManager = Paths.get(storagePath)
    if (Files.notExists(pathToManager)) {
      Files.createDirectories(pathToManager)
    }
  }

  /**
   * Returns the stored map when fresh, otherwise rebuilds and persists it; the freshness check may
   * delete a stale index first.
   */
  fun register(dir: String): DirBlockMap {
    if (isBlockMapExists(dir)) {
      return get(dir)
    }

    val pathToBeIndexed = Paths.get(dir)
    // A missing directory is rejected before any index folder or file is created for it.
    if (Files.notExists(pathToBeIndexed)) {
      throw RuntimeException(
        decodeString(-657644642, -657627929, 657639123) + dir + decodeString(-657644641, 657623216, 657639123))
    }

    // The map is built before the index is written, so the index file's modification time is set
    // after the scan.
    val indexResult = createDirBlockMap(dir)
    val pathToIndex = getPathToIndex(dir)
    val mapsFolder= pathToIndex.parent

    if (!mapsFolder.exists()) {
      Files.createDirectories(mapsFolder)
    }

    if (Files.notExists(pathToIndex)) {
      Files.createFile(pathToIndex)
    }
    // Files.newOutputStream truncates an existing file, so a rebuilt index fully replaces the old
    // bytes.
    BufferedOutputStream(Files.newOutputStream(pathToIndex)).use {
      it.write(ProtoBuf.encodeToByteArray(indexResult))
    }
    // getAllIndexes reads this file back because the hashed folder name alone does not give the
    // directory.
    val nameToOriginal = pathToIndex.parent.resolve(decodeString(-657644651, 657631421, 657639123))
    if (Files.notExists(nameToOriginal)) {
      Files.createFile(nameToOriginal)
    }
    Files.newOutputStream(nameToOriginal).use {
      it.write(dir.toByteArray(Charsets.UTF_8))
    }

    return indexResult
  }

  /**
   * Duplicate entries in dirs collapse to one key, but each one still goes through register.
   */
  fun register(dirs: List<String>): Map<String, DirBlockMap> = dirs.associateWith(::register)

  /**
   * Throws both when no index exists and when the freshness check has just deleted a stale one.
   */
  fun get(dir: String): DirBlockMap {
    if (!isBlockMapExists(dir)) {
      throw RuntimeException(decodeString(-670758054, 670746482, 670756359) + dir)
    }
    val mapPath = getPathToIndex(dir)
    // Decoding expects the bytes register wrote with the same ProtoBuf format.
    return ProtoBuf.decodeFromByteArray(FileInputStream(mapPath.toFile()).use { it.readAllBytes() })
  }

  fun getAllIndexes(): Map<String, DirBlockMap> {
    return File(storagePath).list()
      ?.map {
        val originalPathFile = File(File(storagePath, it), decodeString(-657644651, 657631421, 657639123))
        val readAllBytes = FileInputStream(originalPathFile).use {
          it.readAllBytes()
        }
        val content = String(readAllBytes, StandardCharsets.UTF_8)
        // Going through register means a stale entry is rebuilt and rewritten here rather than
        // returned as is.
        Pair(content, register(content))
      }!!.toMap()
  }

  /**
   * Returns true if blockmap for [dir] exists and actual
   */
  private fun isBlockMapExists(dir: String): Boolean {
    // The index is valid only while no entry under dir, dir itself included, has a newer
    // modification time.
    val pathToIndex = getPathToIndex(dir)

    if (!pathToIndex.exists()) {
      return false
    }

    val indexLastModified = Files.getLastModifiedTime(pathToIndex)
    // any stops at the first newer entry, so only a fresh index always costs a full walk.
    val isOutdated = File(dir).walkTopDown().any {
      Files.getLastModifiedTime(it.toPath()) > indexLastModified
    }
    // Deleting here makes the outdated index unreachable by both get and register.
    if (isOutdated) {
      Files.delete(pathToIndex)
    }

    return !isOutdated
  }

  private fun getPathToIndex(dir: String): Path {
    val dirHash = getPathHash(dir)
    // Every directory's index uses the same fixed file name inside its own hashed folder.
    return Paths.get(storagePath, dirHash).resolve(decodeString(1871713947, 1871736976, -1871711283))
  }

  companion object {
    // Per-position xor keys used when unpacking the string table
    private val ROUND_KEYS = intArrayOf(1, 56, 58, 44, 126, 26, 13)

    // Key offset chosen by the first character of an encoded string
    private val SUBSTITUTION = intArrayOf(
      43, 223, 233, 57, 39, 101, 60, 38, 215, 4,
      109, 9, 78, 105, 179, 12, 143, 211, 130, 249,
      245, 83, 174, 63, 235, 75, 246, 79, 194, 72,
      35, 241, 210, 213, 37, 165, 103, 56, 252, 69,
      162, 214, 153, 54, 177, 242, 169, 234, 173, 2,
      96, 141, 84, 80, 150, 251, 93, 188, 123, 97,
      154, 170, 149, 185, 48, 14, 112, 147, 91, 218,
      17, 26, 240, 163, 20, 254, 238, 206, 232, 116,
      172, 107, 168, 228, 24, 253, 8, 76, 62, 158,
      183, 178, 42, 197, 127, 74, 216, 3, 161, 247,
      148, 155, 47, 189, 22, 5, 191, 152, 21, 99,
      217, 159, 52, 243, 45, 108, 248, 133, 160, 224,
      115, 157, 145, 142, 192, 208, 10, 88, 70, 239,
      196, 104, 202, 151, 92, 58, 44, 89, 23, 64,
      220, 198, 125, 237, 81, 138, 94, 13, 176, 126,
      205, 53, 203, 195, 19, 15, 137, 61, 140, 50,
      82, 119, 113, 131, 221, 146, 186, 18, 40, 204,
      255, 68, 209, 121, 132, 182, 236, 67, 175, 167,
      156, 181, 190, 51, 120, 184, 90, 28, 180, 49,
      32, 1, 225, 129, 201, 134, 139, 33, 226, 36,
      114, 11, 199, 111, 30, 106, 100, 55, 250, 6,
      98, 118, 222, 85, 136, 25, 65, 229, 102, 34,
      244, 144, 187, 230, 193, 171, 41, 200, 110, 86,
      135, 77, 16, 73, 71, 95, 124, 66, 219, 212,
      128, 46, 7, 122, 231, 164, 31, 59, 166, 207,
      117, 0, 29, 87, 27, 227
    )

    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(30)

    // Each chunk holds length-prefixed segments; the first segment's length is given separately
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(30)
      var count = 0
      // Segments fill result in order across both chunks, so slot numbers continue from one chunk
      // into the next.
      for ((packed, firstLength, key) in listOf(Triple("?3!", 3, 83), Triple("\u0019^Y1\u001f>\u001b<\u0006\u000ak\u00ed6H_\u00d4\u00b6\u00afK\u000c\u0013Se\u009c3\u00d6\u00f7\u00b6=\u0003m\u00b5&L\u00d8k\u00c0\u00e8D \u0001%\u00010\u0001,\u0001\u000e\u0001\u001a\u000b\u00a0\u0085\u0099\u0094M\u00ab\u00b5qZ\u00c1\u00ba\u0001!\u0001\u0004\u0001#\u0001\u000d\u0001\u001d\u0001c\u0001\u0019\u00015\u000d\u001b\u00b7!\u00c9\u00a8y\u00ee\u0002R\u00b4\u00d5\u0088x\u0001\u0002\u00010\u0001d\u0001.\u00012\u0001#\u0006\u0014_\u00d7\u005c2b", 9, 85))) {
        var length = firstLength
        var pos = 0
        while (true) {
          // The round key index j restarts at zero for every segment.
          val chars = packed.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor ROUND_KEYS[j % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          pos += length
          if (pos >= packed.length) break
          // After each segment, the next char gives the following segment's length, and that
          // segment starts right after it.
          length = packed[pos].code
          pos++
        }
      }
      return result
    }

    private fun decodeString(n: Int, seed1: Int, seed2: Int): String {
      // n and seed2 select the slot through the low 16 bits; seed1 and seed2 together then form
      // the keys.
      val index = (n xor seed2 xor 0xe54f) and 0xffff
  
      if (decodedStrings[index] == null) {
        val charArray = encodedStrings[index]!!.toCharArray()
        // The first encoded char, masked to a byte, picks the offset subtracted from both key
        // bytes.
        val offset = SUBSTITUTION[charArray[0].code and 0xff]
        val mixed = seed1 xor seed2
        // Wraps into 0..255; for example a low byte of 10 with offset 43 gives -33, then 223.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes from the second byte of the mixed seeds.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in charArray.indices) {
          if (i % 2 == 0) {
            charArray[i] = (charArray[i].code xor evenKey).toChar()
            // The key rotates right by three within a byte, then is xored with the just-decoded
            // char, chaining each char to earlier ones of the same parity; key 223 rotates to 251
            // before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 0xff
          } else {
            charArray[i] = (charArray[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 0xff
          }
        }
  
        // Caching the result means each slot is decoded at most once.
        decodedStrings[index] = String(charArray).intern()
      }
  
      return decodedStrings[index]!!
    }
  }
  
}
