package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import java.time.Duration

/** The status of the project's session: its time left, or null while there is no session. */
class InCodeWithMeSessionStatusService(@Suppress("UNUSED_PARAMETER") project: Project) {
  val statusProperty = Property<Duration?>(null)
  /** Below this many minutes the time left is marked. */
  val warningThreshold: Long = 5

  companion object {
    fun getInstance(project: Project): InCodeWithMeSessionStatusService = project.getService(InCodeWithMeSessionStatusService::class.java)
  }
}
