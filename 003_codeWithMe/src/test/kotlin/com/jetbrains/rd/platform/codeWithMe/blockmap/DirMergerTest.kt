/*
 * Tests rebuilding a release directory from a local copy plus chunks fetched from a test release
 * server. Each merge publishes the release as version "2", serves it through a system property,
 * and then requires the output to equal the release byte for byte. The server's sent-chunk count
 * shows how much had to be downloaded.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.example.ReleaseServer
import com.jetbrains.rd.platform.codeWithMe.example.SIZES_FILE
import com.jetbrains.rd.platform.codeWithMe.example.createDirBlockMap
import com.jetbrains.rd.platform.codeWithMe.example.writeRelease
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.random.Random

class DirMergerTest {
  @TempDir
  lateinit var temp: File

  private fun dir(name: String, vararg files: Pair<String, ByteArray>) = File(temp, name).apply {
    mkdirs()
    files.forEach { (path, bytes) -> resolve(path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
  }

  /**
   * Tests that tamper with a published release pass their own releases folder instead of this
   * default.
   */
  private fun merge(release: File, local: File, releases: File = File(temp, "releases").apply { writeRelease(release, File(this, "2")) }): Int {
    val output = File(temp, "out")
    ReleaseServer(releases).use { server ->
      System.setProperty(ReleaseGetter.SERVER_PROPERTY, server.url)
      DirMerger(mapOf(local.path to createDirBlockMap(local)), DesiredVersion("2"), output.path).merge()
      for (file in release.walkTopDown().filter { it.isFile }) {
        assertArrayEquals(file.readBytes(), File(output, file.relativeTo(release).path).readBytes(), file.path)
      }
      return server.chunksSent.get()
    }
  }

  /**
   * Seed 3 gives the same 100 000 bytes on every run.
   */
  private val content = Random(3).nextBytes(100_000)

  @Test
  fun `with an empty local directory every chunk is downloaded`() {
    val release = dir("release", "a.bin" to content, "sub/b.txt" to "b".toByteArray())
    // There is nothing local to reuse, so every chunk in the release's block map is downloaded.
    assertEquals(createDirBlockMap(release).chunks.size, merge(release, dir("empty")))
  }

  @Test
  fun `with an older local copy only the changed chunks are downloaded`() {
    val changed = content.copyOf().also { it[50_000] = (it[50_000] + 1).toByte() }
    val release = dir("release", "a.bin" to changed, "sub/new.txt" to "new".toByteArray())
    // The expected 2 is the chunk holding the byte changed at offset 50 000 plus the chunk of
    // sub/new.txt; the rest of a.bin is taken from the local copy.
    assertEquals(2, merge(release, dir("local", "a.bin" to content)))
  }

  @Test
  fun `a wrong size, a wrong hash and a name outside the output fail`() {
    val release = dir("release", "a.bin" to content)
    val releases = File(temp, "releases")
    writeRelease(release, File(releases, "2"))
    val sizes = File(releases, "2/$SIZES_FILE")
    val good = sizes.readText().split(' ')
    // Raises the first number in the sizes file by one, which gives the wrong-size case.
    sizes.writeText((listOf((good[0].toInt() + 1).toString()) + good.drop(1)).joinToString(" "))
    assertThrows<RuntimeException> { merge(release, dir("local"), releases) }
    // Keeps the first four fields and replaces the rest with another value, which gives the
    // wrong-hash case.
    sizes.writeText((good.take(4) + "AAAA").joinToString(" "))
    assertThrows<RuntimeException> { merge(release, dir("local"), releases) }
    // The block map names ../escaped, which would resolve outside the output folder.
    writeRelease(release, File(releases, "2"), DirBlockMap(listOf(FileInfo("../escaped", 1))))
    assertThrows<RuntimeException> { merge(release, dir("local"), releases) }
    assertEquals(false, File(temp, "escaped").exists())
  }
}
