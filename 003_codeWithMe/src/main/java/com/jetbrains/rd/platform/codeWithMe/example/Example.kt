package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlin.system.exitProcess

/** Does the host's part for one job of the plug-in: `<job> [arguments]`. */
fun main(args: Array<String>) {
  val application = ApplicationManager.getApplication()
  val project = Project("example")
  println("$project opened in the stand-in application")
  when (args.firstOrNull()) {
    else -> println("jobs: none yet")
  }
  application.dispose()
  exitProcess(0)
}
