/*
 * Tests how the editor mark service derives its state from the user manager, and which tool window
 * it marks. State changes show up as soon as the users change. The marked component is updated
 * later on the Swing thread, so markedSoon polls for it.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.users.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class EditorMarkServiceTest {
  private val project = Project("following")
  private val users = UserManager.getInstance(project)
  private val service = CodeWithMeEditorMarkService.getInstance(project)
  private val alice = RdUserModel(1, "guest-1", "Alice")

  /**
   * Polls up to 50 times, 40 ms apart (about two seconds), reading on the event dispatch thread;
   * the final assertion reports the last value seen.
   */
  private fun markedSoon(expected: JComponent?) {
    repeat(50) {
      var marked: JComponent? = null
      SwingUtilities.invokeAndWait { marked = service.markedComponent.value }
      if (marked == expected) return
      Thread.sleep(40)
    }
    assertEquals(expected, service.markedComponent.value)
  }

  @Test
  fun `the state follows the users, the lead, the followers and full sync, and a stopped state waits to be cleared`() {
    users.users.add(alice)
    assertEquals(State.NONE, service.state.value)
    users.followers.add(alice)
    assertEquals(State.FOLLOWED_BY, service.state.value)
    users.fullSyncUsers.add(alice)
    users.lead.set(alice)
    assertEquals(State.FULL_SYNC, service.state.value)
    service.state.set(State.FULL_SYNC_STOPPED)
    users.fullSyncUsers.clear()
    // Nobody is in full sync any more, yet a plain check keeps FULL_SYNC_STOPPED.
    service.checkState()
    assertEquals(State.FULL_SYNC_STOPPED, service.state.value)
    // Only clear = true replaces the stopped state; alice is still lead, so the result is
    // FOLLOWING.
    service.checkState(clear = true)
    assertEquals(State.FOLLOWING, service.state.value)
    users.users.clear()
    assertEquals(State.NONE, service.state.value)
  }

  @Test
  fun `while users are present the lead's tool window is marked`() {
    val terminal = ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JPanel())
    // This must match the id the tool window was registered under.
    UserFocusManager.getInstance(project).leadActiveToolWindowId = "Terminal"
    users.users.add(alice)
    users.lead.set(alice)
    markedSoon(terminal.decorator)
    SwingUtilities.invokeAndWait { assertEquals(terminal.decorator, service.statePaneController.component) }
    assertEquals(true, terminal.isVisible)
    users.users.clear()
    // Gives the asynchronous unmarking time to happen before the check.
    Thread.sleep(200)
    SwingUtilities.invokeAndWait { assertEquals(null, service.statePaneController.component) }
  }
}
