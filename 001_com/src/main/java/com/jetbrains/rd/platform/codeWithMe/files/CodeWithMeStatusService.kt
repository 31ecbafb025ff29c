package com.jetbrains.rd.platform.codeWithMe.files

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IPropertyView
import java.time.Duration

/** The time left of the project's session. */
class CodeWithMeStatusService(@Suppress("UNUSED_PARAMETER") project: Project) {
  fun timeLeft(): IPropertyView<Duration> = throw NotImplementedError("001_com: toolbar access button and its popup work")
  fun warningThresholdMinutes(): Long = throw NotImplementedError("001_com: toolbar access button and its popup work")

  companion object {
    fun getInstance(project: Project): CodeWithMeStatusService = project.getService(CodeWithMeStatusService::class.java)
  }
}
