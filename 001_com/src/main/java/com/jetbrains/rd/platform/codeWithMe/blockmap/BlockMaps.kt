package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable
import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Random
import kotlin.io.path.isRegularFile

/** A file of an indexed directory: its path relative to the directory, its size and its modification time. */
@Serializable
data class FileInfo(val path: String, val size: Long, val lastModified: Long)

/** A content-defined chunk of a file: where it lies and the hash of its bytes. */
@Serializable
data class ChunkInfo(val path: String, val offset: Long, val length: Int, val hash: String)

// A fixed table of the gear hash, so that the same content is cut at the same places on every machine.
private val GEAR = Random(0x5eed_c0de).let { random -> LongArray(256) { random.nextLong() } }

/**
 * Indexes every file of [dir] with content-defined chunking: a gear hash rolls over the bytes and a chunk ends where
 * its top bits are zero, with more bits asked below the normal size than above it, never below the minimum size
 * and always at the maximum.
 */
fun createDirBlockMap(dir: String): DirBlockMap {
  val root = Paths.get(dir)
  val defaults = DirBlockMap()
  val files = Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }
  val infos = files.map { FileInfo(root.relativize(it).joinToString("/"), Files.size(it), Files.getLastModifiedTime(it).toMillis()) }
  val chunks = files.zip(infos).flatMap { (file, info) -> chunksOf(file, info.path, defaults) }
  return defaults.copy(fileInfos = infos, chunks = chunks)
}

private fun chunksOf(file: Path, path: String, map: DirBlockMap): List<ChunkInfo> {
  val normalBits = 31 - Integer.numberOfLeadingZeros(map.normalSize)
  val chunks = ArrayList<ChunkInfo>()
  val buffer = ByteArray(map.maxSize)
  var length = 0
  var offset = 0L
  var hash = 0L
  fun cut() {
    val digest = MessageDigest.getInstance("SHA-256").apply { update(buffer, 0, length) }.digest()
    chunks += ChunkInfo(path, offset, length, digest.joinToString("") { "%02x".format(it) })
    offset += length
    length = 0
    hash = 0
  }
  BufferedInputStream(Files.newInputStream(file)).use { input ->
    while (true) {
      val byte = input.read()
      if (byte < 0) break
      buffer[length++] = byte.toByte()
      hash = (hash shl 1) + GEAR[byte]
      val bits = if (length < map.normalSize) normalBits + 1 else normalBits - 1
      if (length >= map.minSize && hash ushr (64 - bits) == 0L || length == map.maxSize) cut()
    }
  }
  if (length > 0) cut()
  return chunks
}

/** The name of the folder that holds the index of [dir]: a hash of its absolute, normalized path. */
fun getPathHash(dir: String): String =
  MessageDigest.getInstance("SHA-256").digest(Paths.get(dir).toAbsolutePath().normalize().toString().toByteArray())
    .joinToString("") { "%02x".format(it) }
