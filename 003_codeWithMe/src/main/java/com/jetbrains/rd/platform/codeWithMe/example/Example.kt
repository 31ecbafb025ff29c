package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.blockmap.DesiredVersion
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirMerger
import com.jetbrains.rd.platform.codeWithMe.blockmap.ReleaseGetter
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/** Does the host's part for one job of the plug-in: `<job> [arguments]`. */
fun main(args: Array<String>) {
  val application = ApplicationManager.getApplication()
  val project = Project("example")
  println("$project opened in the stand-in application")
  when (args.firstOrNull()) {
    "merge" -> merge(File(args[1]), File(args[2]), File(args[3]))
    else -> println("jobs: merge")
  }
  application.dispose()
  exitProcess(0)
}

/** Serves a release made from [releaseDir] and merges it into [outputDir], reusing what [localDir] has. */
private fun merge(releaseDir: File, localDir: File, outputDir: File) {
  val releases = Files.createTempDirectory("releases").toFile()
  writeRelease(releaseDir, File(releases, "1.0"))
  ReleaseServer(releases).use { server ->
    System.setProperty(ReleaseGetter.SERVER_PROPERTY, server.url)
    DirMerger(mapOf(localDir.path to createDirBlockMap(localDir)), DesiredVersion("1.0"), outputDir.path).merge()
    println("downloaded chunks: ${server.chunksSent.get()} of ${createDirBlockMap(releaseDir).chunks.size}")
  }
  releases.deleteRecursively()
}
