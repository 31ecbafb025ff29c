package com.jetbrains.rd.platform.codeWithMe.example

import com.jetbrains.rd.platform.codeWithMe.blockmap.Chunk
import com.jetbrains.rd.platform.codeWithMe.blockmap.ChunkInfo
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirBlockMap
import com.jetbrains.rd.platform.codeWithMe.blockmap.FileInfo
import com.jetbrains.rd.platform.codeWithMe.blockmap.NetFileTask
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Deflater

// What the release side does: block maps of directories, release folders and a server for them (for the example and tests).

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

/** The block map of [dir]: every file cut into chunks of the map's normal size. */
fun createDirBlockMap(dir: File): DirBlockMap {
  val defaults = DirBlockMap()
  val files = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
  val infos = files.map { FileInfo(it.relativeTo(dir).invariantSeparatorsPath, it.length()) }
  val chunks = files.zip(infos).flatMap { (file, info) ->
    file.readBytes().asList().chunked(defaults.normalSize).mapIndexed { i, bytes ->
      ChunkInfo(info.name, i.toLong() * defaults.normalSize, bytes.size, sha256(bytes.toByteArray()).joinToString("") { "%02x".format(it) })
    }
  }
  return defaults.copy(fileInfos = infos, chunks = chunks)
}

private fun zip(bytes: ByteArray): ByteArray {
  val deflater = Deflater().apply { setInput(bytes); finish() }
  val out = java.io.ByteArrayOutputStream()
  val buffer = ByteArray(65536)
  while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
  deflater.end()
  return out.toByteArray()
}

/** The release's layout as the release side writes it: the sizes file, the zipped block map and the zipped chunk list. */
const val SIZES_FILE = "packed.size"
const val BLOCK_MAP_FILE = "blockmap.zip"
const val CHUNK_LIST_FILE = "chunks.zip"

/** Writes the release of [dir] into [folder]: the sizes file, the zipped block map, the zipped chunk list and the chunks. */
fun writeRelease(dir: File, folder: File, map: DirBlockMap = createDirBlockMap(dir)) {
  val chunkFolder = File(folder, NetFileTask.CHUNKS_FOLDER).apply { mkdirs() }
  for (chunk in map.chunks) {
    val bytes = File(dir, chunk.name).readBytes().copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size)
    File(chunkFolder, chunk.hash).writeBytes(bytes)
  }
  val mapBytes = ProtoBuf.encodeToByteArray(map)
  val chunkBytes = ProtoBuf.encodeToByteArray(map.chunks.distinctBy { it.hash }.map { Chunk(it.hash, it.size) })
  val mapZip = zip(mapBytes).also { File(folder, BLOCK_MAP_FILE).writeBytes(it) }
  val chunksZip = zip(chunkBytes).also { File(folder, CHUNK_LIST_FILE).writeBytes(it) }
  val sizes = listOf(mapBytes.size, mapZip.size, chunkBytes.size, chunksZip.size).joinToString(" ")
  val hash = Base64.getEncoder().encodeToString(sha256(sizes.replace(" ", "").toByteArray()))
  File(folder, SIZES_FILE).writeText("$sizes $hash")
}

/** Serves [root] over HTTP on loopback and counts the chunks that it sends. */
class ReleaseServer(private val root: File) : AutoCloseable {
  val chunksSent = AtomicInteger()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val file = File(root, exchange.requestURI.path).canonicalFile
      if (!file.isFile || !file.path.startsWith(root.canonicalPath)) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        if (file.parentFile.name == NetFileTask.CHUNKS_FOLDER) chunksSent.incrementAndGet()
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
      }
      exchange.close()
    }
    start()
  }
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
