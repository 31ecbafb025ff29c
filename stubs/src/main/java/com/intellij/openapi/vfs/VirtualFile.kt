// Stands in for the host platform: files of the local file system, found by their URL.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(private val file: File) {
  val path: String get() = file.path
  val name: String get() = file.name
  val url: String get() = "file://" + file.absolutePath
}

class VirtualFileManager {
  fun findFileByUrl(url: String): VirtualFile? =
    url.removePrefix("file://").takeIf { url.startsWith("file://") }?.let(::File)?.takeIf { it.exists() }?.let(::VirtualFile)

  companion object {
    private val instance = VirtualFileManager()
    @JvmStatic fun getInstance() = instance
  }
}
