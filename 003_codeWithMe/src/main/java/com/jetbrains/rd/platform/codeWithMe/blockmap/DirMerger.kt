/*
 * Rebuilds a directory at outputPath to match a remote block map, fetching only missing chunks and
 * copying the rest from local directories. merge starts three downloads on a shared network pool:
 * a sizes file, a compressed block map and a compressed chunk list. It checks and unpacks them,
 * makes sure every target path exists inside the output directory, and works out the chunks each
 * file needs. It then runs three phases on separate pools, each joined before the next: create
 * files, download chunks, copy local chunks. Every string literal comes from decode, which unpacks
 * the companion's encoded table on first use and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask

/**
 * localDirs are the local sources for chunk reuse; netParallelism sizes the download pool and
 * writeParallelism the copy pool, with the file-creation pool twice as large.
 */
class DirMerger(
  private val localDirs: Map<String, DirBlockMap>,
  private val desiredVersion: DesiredVersion,
  private val outputPath: String,
  private val netParallelism: Int = 3,
  private val writeParallelism: Int = 5
) {

  fun merge() {
    val seed = 129913529071500L
    val remoteDirBlockMapWaitStart = System.currentTimeMillis()
    val downloadPool = ForkJoinPool(netParallelism)

    val releaseGetter = ReleaseGetter(desiredVersion)
    // The three DownloadFile tasks start at once, so network waits overlap with
    // createLocalBlockMaps below; each later get() blocks only until its own download ends.
    val dirBlockMapSizesF = DownloadFile(decode(-641718720 - -1360, 641718720 - 2388, seed.toInt()), releaseGetter).also(downloadPool::submit)
    val dirBlockMapZipF   = DownloadFile(decode(-641718720 - -1361, -641718720 - -22353, seed.toInt()), releaseGetter).also(downloadPool::submit)
    val chunksZipF        = DownloadFile(decode(-641718720 - -1362, -641718720 - -134, seed.toInt()), releaseGetter).also(downloadPool::submit)

    val localBlockMaps = createLocalBlockMaps(localDirs)

    // first pair: dirBlockMap (unpacked, zipped), second pair: chunks (unpacked, zipped)
    val (dirBlockMapSizes, remoteChunksSizes) = getSizes(dirBlockMapSizesF)

    val dirBlockMapZipped = dirBlockMapZipF.get()
    // The packed length must equal the second number of the first size pair; any mismatch stops
    // the merge before decompress runs.
    if (dirBlockMapZipped.size != dirBlockMapSizes.second)
      throw RuntimeException(decode(-641718720 - -1363, -641718720 - -6255, seed.toInt()))
    // The buffer is sized from the first number of the pair, so decompress writes into exactly the
    // declared unpacked length.
    val dirBlockMapUnpacked = ByteArray(dirBlockMapSizes.first)
    decompress(dirBlockMapZipped, dirBlockMapUnpacked)
    val remoteDirBlockMap = ProtoBuf.decodeFromByteArray<DirBlockMap>(dirBlockMapUnpacked)

    val remoteFileChunks = mutableMapOf<FileInfo, List<Chunk>>()
    val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
    for (fileInfo in remoteDirBlockMap.fileInfos) {
      val filePath = Paths.get(outputPath, fileInfo.name)
      val normalizedPath = filePath.toAbsolutePath().normalize()
      // Each name is resolved and normalized against the absolute output base, so a name that
      // climbs out through ".." or resolves to the base itself is rejected before any file is
      // created.
      if (normalizedPath == outputBase || !normalizedPath.startsWith(outputBase))
        throw RuntimeException("File path is outside of the output directory: " + fileInfo.name)
      val file = filePath.toFile()
      if (!file.exists()) {
        // A missing file gets its parent directories and an empty file here, so later writers find
        // a file on disk.
        file.parentFile?.mkdirs()
        file.createNewFile()
      }
      // The list findRemoteChunks returns is later passed to NetFileTask as that file's chunks to
      // download.
      remoteFileChunks[fileInfo] = findRemoteChunks(remoteDirBlockMap, fileInfo, localBlockMaps)
    }

    val remoteChunksZipped = chunksZipF.get()
    if (remoteChunksZipped.size != remoteChunksSizes.second)
      throw RuntimeException(decode(-641718720 - -1366, -641718720 - -12238, seed.toInt()))
    val remoteChunksUnpacked = ByteArray(remoteChunksSizes.first)
    decompress(remoteChunksZipped, remoteChunksUnpacked)
    // Chunks are keyed by hash so NetFileTask can look up each needed chunk; if two chunks share a
    // hash, associateBy keeps the last.
    val remoteChunks = ProtoBuf.decodeFromByteArray<List<Chunk>>(remoteChunksUnpacked).associateBy { it.hash }
    // Elapsed time in seconds as a Float, e.g. 2500 ms gives 2.5.
    val remoteDirBlockMapTime = (System.currentTimeMillis() - remoteDirBlockMapWaitStart) / 1000.0F
    println(decode(-641718720 - -1368, -641718720 - -16628, seed.toInt()) + remoteDirBlockMapTime + "")


    val createFilesStart = System.currentTimeMillis()
    // Each phase's tasks are all joined before the next phase begins, so no NetFileTask or
    // CopyChunksFromFileTask starts until every CreateFileTask has finished.
    val createFilesPool = ForkJoinPool(writeParallelism*2)
    remoteDirBlockMap.fileInfos.map { fileInfo ->
      createFilesPool.submit(CreateFileTask(fileInfo, outputPath))
    }.forEach { it.join() }   // waiting for all tasks to complete
    createFilesPool.shutdown()
    val createFilesTime = (System.currentTimeMillis() - createFilesStart) / 1000.0F
    println(decode(-641718720 - -1369, -641718720 - -9846, seed.toInt()) + createFilesTime + "")


    val downloadChunksStart = System.currentTimeMillis()
    // This reuses downloadPool from the start of merge, so it is shut down only after these joins;
    // shutting it down earlier would make submit reject the tasks.
    remoteFileChunks
      .filter { (_, chunksToDownload) -> chunksToDownload.isNotEmpty() }      // Don't download if nothing to download
      .map { (fileInfo, chunksToDownload) ->
        downloadPool.submit(NetFileTask(fileInfo, chunksToDownload, remoteChunks, releaseGetter, outputPath))
      }
      .forEach(ForkJoinTask<*>::join)                          // waiting for all tasks to complete
    downloadPool.shutdown()
    val downloadChunksTime = (System.currentTimeMillis() - downloadChunksStart) / 1000.0F
    println(decode(-641718720 - -1370, 641718720 - 9522, seed.toInt()) + downloadChunksTime + "")


    val copyChunksStart = System.currentTimeMillis()
    val copyChunksPool = ForkJoinPool(writeParallelism)
    // Every file in the remote map gets a copy task, even one with nothing to download, because
    // chunks it can take from local data come from localDirs through the local block maps.
    remoteDirBlockMap.fileInfos.map { copyChunksPool.submit(CopyChunksFromFileTask(localDirs, remoteDirBlockMap, localBlockMaps, it, outputPath)) }.forEach(ForkJoinTask<*>::join)   // waiting for all tasks to complete
    copyChunksPool.shutdown()
    val copyChunksTime = (System.currentTimeMillis() - copyChunksStart) / 1000.0F
    println(decode(-641718720 - -1371, 641718720 - 3456, seed.toInt()) + copyChunksTime + "")
  }

  /**
   * Reads the sizes file as five space-separated fields, where the first four are numbers and the
   * fifth is a Base64 digest of those four joined with no separator. The result pairs them as
   * ((unpacked map, packed map), (unpacked chunks, packed chunks)); for example "10 4 20 8 h"
   * gives ((10, 4), (20, 8)), provided h matches.
   */
  private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val seed = 15524739038334L
    val sizesString = bytesFileTask.get().let { String(it, StandardCharsets.UTF_8) }

    val sizes = sizesString.split(*charArrayOf(' '))
    if (sizes.size != 5)
      // Any field count other than five is rejected before parsing.
      throw RuntimeException(decode(-1567728270 - -762, -1567728270 - -1354, seed.toInt()))

    val hash = "${sizes[0]}${sizes[1]}${sizes[2]}${sizes[3]}".let {
      // The digest algorithm name comes from decode; the check succeeds only when the Base64 text
      // matches the fifth field exactly.
      Base64.getEncoder().encodeToString(MessageDigest.getInstance(decode(-1567728270 - -763, 1567728270 - 8664, seed.toInt())).digest(it.toByteArray()))
    }
    if (hash != sizes[4])
      throw RuntimeException(decode(-1567728270 - -769, -1567728270 - 596, seed.toInt()))

    // toInt throws NumberFormatException on any field that is not a plain decimal integer.
    return sizes[0].toInt() to sizes[1].toInt() to (sizes[2].toInt() to sizes[3].toInt())
  }

  companion object {
    /**
     * Filled once in init; decode selects an entry by a 16-bit slot.
     */
    private val encodedStrings: Array<String>
    /**
     * Cache of decoded strings; a slot stays null until decode first fills it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(21)

    init {
      val strings = ArrayList<String>(21)
      // Both calls append to the same list in order, so entry positions follow the order of the
      // two calls.
      unpackStrings("\u0099\u00af\u00ce\u00ba~U\u0015\u008dQ6b\u000c\u00eb\u009c\u00dcx\u00bf\u000d\u00ad\u00ad\u00a7Q\u001f\u00a2\u000a\u001bq\u00f9LB9]\u00fcX: _o\u009c\u00ad\u0022aW\u0002\u00f1\u00a1\u00beb\u00fa\u0016\u00c2\u00a6\u001e\u00ff\u00acA\u00e4\u000b\u00a8*4\u00c9d\u00ed\u001f\u00a7F-", 11, 92, strings)
      unpackStrings("\u000ck\u000b(\u000c/2\u0002\u005ch8\u000565\u0001\u0015\u0024{\u008a\u00c2\u008b\u00c9\u00ab\u00884&\u00131\u0014\u0022y4!s\u00d5\u0018K\u00e96\u0017\u009b\u00f0\u00b9a\u008f-\u00a1\u0011<\u005c\u00a5nl\u0001Y\u001aq\u00f0M'&\u0095\u00d5Su=\u00b3u\u00cf\u000e\u00f6\u00f6\u00a5M\u00ceb\u00bf2\u00b8o\u00c2\u00b2\u0011B\u0000\u00bc\u00be>\u00a8r\u0009\u00a3jV^\u00c2\u00e9\u0093\u00f0\u0000\u0015\u00e6\u00e4q\u00ef\u00e0\u00a7WXE\u0091\u00de\u0082\u0001\u00e1a\u000b\u00ea\u00d8\u0012\u00c7\u00ed\u0011p&FPCL\u0085\u00bd|\u00de\u00fb\u00fb\u00c9]\u00f2f,\u00012\u0001\u0013\u0024\u00ab]\u00d8q\u009a\u00f5\u00ff\u00d5>E#\u00de41\u000d\u0005\u00e6\u008cH:PF\u00848\u00ce\u00b2\u0002A+7\u00cc<v)\u0081\u00c7\u0007~\u0007\u00a1\u0013TI\u0003\u00015\u001e\u0004_-1\u0024\u00fd(\u00d4\u00c4b:\u00dc\u0094F\u00fdr\u00a8\u009a\u00a34V\u00bf\u00066\u00fdjl2\u00e9S", 14, 1, strings)
      encodedStrings = strings.toTypedArray()
    }

    // Each entry is preceded by its length; characters are masked with the key and a 7-step pattern.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The first entry's length is passed in; each later entry is preceded by one char holding
      // its length. Char j is xored with key xor pattern[j % 7], so positions 0 and 7 share a
      // mask.
      val pattern = intArrayOf(96, 14, 59, 127, 125, 88, 69)
      var pos = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor pattern[j % 7])).toChar()
        }
        into.add(String(chars).intern())
        pos += length
        // Stops once the last entry ends exactly at or past the end of data, so no trailing length
        // char is read.
        if (pos >= data.length) return
        length = data[pos].code
        pos++
      }
    }

    // Decodes the packed string selected by index and seed, caching the result.
    private fun decode(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor a fixed constant, kept to 16 bits; it must land inside both
      // tables.
      val i = (index xor seed xor 0x5C1C) and 0xFFFF
      if (decodedStrings[i] == null) {
        val shift: Int

        val substitution: IntArray = intArrayOf(
          0xB5, 0xF4, 0x45, 0x8B, 0x37, 0x23, 0x83, 0x81,
          0x7E, 0x2E, 0x84, 0xBE, 0xCF, 0x5B, 0xFD, 0x07,
          0x76, 0x7A, 0x5C, 0xBB, 0x08, 0xFB, 0x95, 0x32,
          0xE6, 0x62, 0x34, 0x63, 0x05, 0xD6, 0xDE, 0x7C,
          0x93, 0xC3, 0xBA, 0xD5, 0x6E, 0xE2, 0x3D, 0x06,
          0x18, 0x11, 0x15, 0x16, 0x0C, 0x4C, 0x9A, 0xF7,
          0x9E, 0x4E, 0xEF, 0x3C, 0xE7, 0xDF, 0xE8, 0x8A,
          0x2B, 0x6F, 0xBF, 0x3A, 0xF2, 0x36, 0xA2, 0x38,
          0xB7, 0x0F, 0xAF, 0xA9, 0x43, 0x09, 0x19, 0xB1,
          0x69, 0x3E, 0x04, 0x70, 0xA0, 0x30, 0x35, 0x65,
          0x13, 0xC2, 0x29, 0xF1, 0xCB, 0xC7, 0x94, 0xC6,
          0x01, 0x41, 0xBC, 0x2C, 0x6B, 0xE5, 0x53, 0xAE,
          0x61, 0xF8, 0x5F, 0xF5, 0xED, 0x2F, 0x74, 0x51,
          0x2A, 0x97, 0xEB, 0x92, 0xC9, 0x39, 0x5A, 0x78,
          0xEE, 0x72, 0xA5, 0x8E, 0xE4, 0x8F, 0x6C, 0x67,
          0x52, 0x82, 0xE0, 0x27, 0x66, 0xD2, 0x58, 0x9C,
          0xA8, 0xAB, 0xC5, 0x96, 0x4B, 0x4F, 0x57, 0x3F,
          0xAD, 0xB9, 0xFE, 0xA1, 0xCC, 0x89, 0x55, 0x7B,
          0x50, 0xFA, 0x25, 0x8D, 0xA4, 0x1A, 0x1F, 0x40,
          0xE1, 0x6A, 0xB8, 0xC8, 0x47, 0xB4, 0x9B, 0xC1,
          0x5D, 0x85, 0x56, 0x4A, 0x1C, 0x0B, 0x33, 0x00,
          0xDA, 0xDC, 0x60, 0x64, 0x7F, 0x49, 0x71, 0x17,
          0x26, 0xAA, 0xC4, 0xB2, 0x0A, 0x5E, 0xBD, 0xD0,
          0x88, 0xD7, 0x46, 0x77, 0xD4, 0x28, 0xD1, 0x21,
          0x8C, 0xDB, 0x31, 0x6D, 0xF6, 0xB6, 0xCE, 0xE9,
          0x3B, 0x9F, 0x24, 0x1D, 0xFC, 0x90, 0x54, 0x91,
          0x99, 0x42, 0x44, 0x1E, 0x0E, 0x7D, 0xFF, 0x68,
          0xE3, 0x14, 0x12, 0x4D, 0x98, 0xEC, 0xF9, 0x10,
          0xD9, 0xC0, 0xEA, 0xD8, 0xF0, 0x03, 0xA7, 0x2D,
          0x87, 0x79, 0x86, 0x59, 0xCA, 0x0D, 0x48, 0x75,
          0xD3, 0xAC, 0x22, 0x1B, 0xCD, 0xA6, 0x9D, 0xB0,
          0x02, 0xB3, 0x20, 0xA3, 0x73, 0xF3, 0x80
        )

        val chars = encodedStrings[i].toCharArray()
        // The low byte of the first char picks the shift from the substitution table; a byte past
        // the table's end falls back to 0xDD.
        if (chars[0].code and 0xFF < substitution.size) {
          shift = substitution[chars[0].code and 0xFF]
        } else {
          shift = 0xDD
        }
        // The two keys come from the low and high bytes of key xor seed, each reduced by shift and
        // wrapped into 0..255; for example a low byte of 16 with shift 48 gives -32, then 224.
        var evenKey = (((key xor seed) and 0xFFFF) and 0x00FF) - shift
        if (evenKey < 0) {
          evenKey = 256 + evenKey
        }
        var oddKey = ((((key xor seed) and 0xFFFF) ushr 8) and 0x00FF) - shift
        if (oddKey < 0) {
          oddKey = 256 + oddKey
        }

        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each char is decoded, its key is rotated right by 3 within a byte and xored
            // with the decoded char, so each output depends on every earlier char at the same
            // parity.
            evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code and 0x00FF
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code and 0x00FF
          }
        }
        // Interning and caching mean later calls with the same slot return the same instance
        // without decoding again.
        decodedStrings[i] = chars.concatToString().intern()
      }

      return decodedStrings[i]!!
    }
  }
}
