package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** A file of an indexed directory: its path relative to the directory, its size and its modification time. */
@Serializable
data class FileInfo(val path: String, val size: Long, val lastModified: Long)

/** A content-defined chunk of a file: where it lies and the hash of its bytes. */
@Serializable
data class ChunkInfo(val path: String, val offset: Long, val length: Int, val hash: String)

fun createDirBlockMap(dir: String): DirBlockMap = throw NotImplementedError("001_com: block-map index works")

fun getPathHash(dir: String): String = throw NotImplementedError("001_com: block-map index works")
