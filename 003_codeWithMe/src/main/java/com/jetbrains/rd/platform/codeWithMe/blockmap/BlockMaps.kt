package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction
import java.util.concurrent.RecursiveTask

/** A file of a directory's block map: its path relative to the directory and its size. */
@Serializable
data class FileInfo(val name: String, val size: Long)

/** Where a chunk lies in a file of a block map. */
@Serializable
data class ChunkInfo(val name: String, val offset: Long, val size: Int, val hash: String)

/** A chunk of a release, known by its hash; [offset] is where it goes in the file that needs it. */
@Serializable
data class Chunk(val hash: String, val size: Int, val offset: Long = 0)

/** The release that a merge brings: its version. */
data class DesiredVersion(val version: String)

/** Downloads the files of a release from the release server, whose address is the setting [SERVER_PROPERTY]. */
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  private val client = HttpClient.newHttpClient()

  fun get(name: String): ByteArray {
    val server = System.getProperty(SERVER_PROPERTY) ?: error("the release server is not set: -D$SERVER_PROPERTY=<url>")
    val uri = URI.create("${server.trimEnd('/')}/${desiredVersion.version}/$name")
    val response = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray())
    check(response.statusCode() == 200) { "$uri: HTTP ${response.statusCode()}" }
    return response.body()
  }

  companion object {
    const val SERVER_PROPERTY = "cwm.release.server"
  }
}

/** Downloads one file of the release. */
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = releaseGetter.get(name)
}

/** Creates the output file with its final size. */
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { it.setLength(fileInfo.size) }
  }
}

/** Downloads the chunks of a file that no local directory has and writes them where they go. */
class NetFileTask(private val fileInfo: FileInfo, private val chunks: List<Chunk>, private val remoteChunks: Map<String, Chunk>,
                  private val releaseGetter: ReleaseGetter, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { file ->
      for (chunk in chunks) {
        val remote = remoteChunks[chunk.hash] ?: error("The release has no chunk ${chunk.hash}")
        val bytes = releaseGetter.get("$CHUNKS_FOLDER/${remote.hash}")
        check(bytes.size == remote.size) { "Chunk ${remote.hash} has ${bytes.size} bytes, not ${remote.size}" }
        file.seek(chunk.offset)
        file.write(bytes)
      }
    }
  }

  companion object {
    /** The release's folder of chunks, one file per chunk named by its hash. */
    const val CHUNKS_FOLDER = "chunks"
  }
}

/** Copies the chunks of a file that a local directory has from there. */
class CopyChunksFromFileTask(private val localDirs: Map<String, DirBlockMap>, private val remoteDirBlockMap: DirBlockMap,
                             private val localBlockMaps: Map<String, Pair<String, ChunkInfo>>, private val fileInfo: FileInfo,
                             private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { file ->
      for (chunk in remoteDirBlockMap.chunks.filter { it.name == fileInfo.name }) {
        val (dir, local) = localBlockMaps[chunk.hash]?.takeIf { it.first in localDirs } ?: continue
        val bytes = ByteArray(local.size)
        RandomAccessFile(Paths.get(dir, local.name).toFile(), "r").use { it.seek(local.offset); it.readFully(bytes) }
        file.seek(chunk.offset)
        file.write(bytes)
      }
    }
  }
}

/** Every chunk that the local directories have, by hash: the directory and where it lies there. */
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, Pair<String, ChunkInfo>> =
  localDirs.flatMap { (dir, map) -> map.chunks.map { it.hash to (dir to it) } }.toMap()

/** The chunks of [fileInfo] that no local directory has, with the offsets where they go. */
fun findRemoteChunks(remoteDirBlockMap: DirBlockMap, fileInfo: FileInfo, localBlockMaps: Map<String, Pair<String, ChunkInfo>>): List<Chunk> =
  remoteDirBlockMap.chunks.filter { it.name == fileInfo.name && it.hash !in localBlockMaps }.map { Chunk(it.hash, it.size, it.offset) }
