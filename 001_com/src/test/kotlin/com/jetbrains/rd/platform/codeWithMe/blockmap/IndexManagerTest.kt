/*
 * Tests IndexManager on temporary directories. register cuts each file into chunks, builds a map
 * of them and stores it under the storage path, so a new manager can read the map back with get.
 * Registering a changed file gives a new map. The test expects an insertion to keep most chunk
 * hashes, which holds only if chunk boundaries follow the content rather than fixed offsets.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.random.Random

class IndexManagerTest {
  @TempDir
  lateinit var temp: File

  /**
   * Creates the directory and writes each file into it, making parent directories for nested paths
   * first.
   */
  private fun dir(name: String, vararg files: Pair<String, ByteArray>) = File(temp, name).apply {
    files.forEach { (path, bytes) -> resolve(path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
  }

  /**
   * A getter rather than a stored value, so it is read only after temp has been injected.
   */
  private val storage get() = File(temp, "storage").path

  @Test
  fun `register indexes a directory and stores the map that get reads back`() {
    val dir = dir("a", "big.bin" to Random(1).nextBytes(200_000), "sub/small.txt" to "hello".toByteArray())
    val map = IndexManager(storage).register(dir.path)
    // File infos come in order of relative path, with / separators.
    assertEquals(listOf("big.bin", "sub/small.txt"), map.fileInfos.map { it.path })
    for (info in map.fileInfos) {
      val bytes = dir.resolve(info.path).readBytes()
      val chunks = map.chunks.filter { it.path == info.path }
      // Joining the chunks' byte ranges in order must rebuild the file exactly, so the chunks
      // cover it with no gap or overlap.
      assertArrayEquals(bytes, chunks.map { bytes.copyOfRange(it.offset.toInt(), it.offset.toInt() + it.length) }
        .fold(ByteArray(0)) { all, chunk -> all + chunk })
      // Every chunk except the last must lie within minSize..maxSize; the last one may be shorter.
      assertTrue(chunks.dropLast(1).all { it.length in map.minSize..map.maxSize }, "chunk sizes")
    }
    // A second manager on the same storage reads an equal map, so the map is stored on disk.
    assertEquals(map, IndexManager(storage).get(dir.path))
  }

  @Test
  fun `a changed file makes a new index and inserted bytes keep most chunks`() {
    val content = Random(2).nextBytes(300_000)
    val dir = dir("b", "data.bin" to content)
    val manager = IndexManager(storage)
    val first = manager.register(dir.path)
    // Registering an unchanged directory again gives an equal map.
    assertEquals(first, manager.register(dir.path))
    val file = dir.resolve("data.bin")
    file.writeBytes(content.copyOfRange(0, 150_000) + "inserted".toByteArray() + content.copyOfRange(150_000, content.size))
    // Moves the timestamp 5 s ahead, so it differs from the one at the first registration even on
    // a coarse clock.
    file.setLastModified(System.currentTimeMillis() + 5_000)
    val second = manager.register(dir.path)
    assertNotEquals(first, second)
    val kept = second.chunks.map { it.hash }.toSet().intersect(first.chunks.map { it.hash }.toSet())
    // Inserting 8 bytes at offset 150_000 may cost at most 3 of the first map's chunks.
    assertTrue(kept.size >= first.chunks.size - 3, "kept ${kept.size} of ${first.chunks.size}")
  }

  @Test
  fun `unknown and missing directories throw, and every registered directory is listed, a changed one indexed anew`() {
    val manager = IndexManager(storage)
    // get on a path that was never registered and register on a missing directory both throw.
    assertThrows<RuntimeException> { manager.get(File(temp, "never").path) }
    assertThrows<RuntimeException> { manager.register(File(temp, "missing").path) }
    val one = dir("one", "x" to byteArrayOf(1))
    val two = dir("two", "y" to byteArrayOf(2))
    val maps = manager.register(listOf(one.path, two.path))
    assertEquals(maps, manager.getAllIndexes())
    one.resolve("x").apply { writeBytes(byteArrayOf(3, 4)) }.setLastModified(System.currentTimeMillis() + 5_000)
    // getAllIndexes indexes the changed directory anew, so x now reports its 2 bytes.
    assertEquals(2L, manager.getAllIndexes().getValue(one.path).fileInfos.single().size)
  }
}
