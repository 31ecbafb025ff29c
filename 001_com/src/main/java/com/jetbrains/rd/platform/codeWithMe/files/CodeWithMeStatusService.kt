/*
 * Counts down the session's remaining time: the first time sessionEnabled turns true stamps the
 * start, and a one-second Swing timer plus every change of that flag store the limit minus the
 * time elapsed since then.
 */
package com.jetbrains.rd.platform.codeWithMe.files

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.time.Duration
import java.time.Instant
import javax.swing.Timer

/** The time left of the project's session: it counts down from the session's first start against the time limit. */
class CodeWithMeStatusService(project: Project) : Disposable {
  private val timeLeft = Property<Duration>(TIME_LIMIT)
  private var sessionStart: Instant? = null
  private val timer = Timer(1000) { update() }

  init {
    UserManager.getInstance(project).sessionEnabled.advise(project.getLifetime()) { enabled ->
      if (enabled && sessionStart == null) sessionStart = Instant.now()
      update()
    }
    timer.start()
  }

  fun timeLeft(): IPropertyView<Duration> = timeLeft

  fun warningThresholdMinutes(): Long = WARNING_THRESHOLD_MINUTES

  private fun update() {
    // Before a start the value stays at the full limit; 31 minutes after the start it reads minus
    // one minute.
    sessionStart?.let { timeLeft.set(TIME_LIMIT - Duration.between(it, Instant.now())) }
  }

  override fun dispose() = timer.stop()

  companion object {
    /** How long a session may last. */
    val TIME_LIMIT: Duration = Duration.ofMinutes(30)
    const val WARNING_THRESHOLD_MINUTES = 5L

    fun getInstance(project: Project): CodeWithMeStatusService = project.getService(CodeWithMeStatusService::class.java)
  }
}
