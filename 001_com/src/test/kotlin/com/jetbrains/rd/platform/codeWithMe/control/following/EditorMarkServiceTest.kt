/*
 * Tests CodeWithMeEditorMarkService against the project's UserManager, UserFocusManager and editor
 * service. Its state follows changes to the users, the lead, the followers and the full-sync set,
 * and a stopped state survives checks until it is cleared. The marked component is the lead's
 * editor tabs or the lead's active tool window, and becomes null once the session has no users.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.editors.CodeWithMeEditorService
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
  private val alice = RdUserModel("guest-1", "Alice")
  private val bob = RdUserModel("guest-2", "Bob")

  /**
   * Polls 50 times, 40 ms apart (about two seconds), reading on the event thread, since the mark
   * may change after the call that causes it; on timeout, the last assertEquals reports the
   * mismatch.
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
  fun `the state follows the users, the lead, the followers and full sync`() {
    assertEquals(State.NONE, service.state.value)
    users.users.add(alice)
    // Users alone, with no lead and no follower, leave the state NONE.
    assertEquals(State.NONE, service.state.value)
    users.followers.add(alice)
    assertEquals(State.FOLLOWED_BY, service.state.value)
    // fullSyncUsers is a plain HashSet that raises no events, so bob is added before lead.set
    // causes the recheck, and FULL_SYNC wins over following.
    users.fullSyncUsers.add(bob)
    users.lead.set(bob)
    assertEquals(State.FULL_SYNC, service.state.value)
    // Cleared before the lead changes, for the same reason.
    users.fullSyncUsers.clear()
    users.lead.set(alice)
    assertEquals(State.FOLLOWING, service.state.value)
    // Removing every user resets the state to NONE even though a lead is still set.
    users.users.clear()
    assertEquals(State.NONE, service.state.value)
  }

  @Test
  fun `a stopped state is kept until it is cleared`() {
    users.users.add(alice)
    users.lead.set(alice)
    service.state.set(State.FOLLOWING_STOPPED)
    users.lead.set(bob)
    // Without clear, FOLLOWING_STOPPED is kept even though the lead changed.
    service.checkState()
    assertEquals(State.FOLLOWING_STOPPED, service.state.value)
    service.checkState(clear = true)
    // With clear, the state is recomputed from the current lead.
    assertEquals(State.FOLLOWING, service.state.value)
  }

  @Test
  fun `the marked component is the lead's tool window, else the lead editor's tabs, and the pane goes with the users`() {
    val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    val editor = editors.openTextEditor("A.kt", "class A").editor
    // The lead editor is set before the lead, so the editor tabs are marked as soon as a lead
    // exists.
    CodeWithMeEditorService.getInstance(project).leadEditor.set(editor)
    val terminal = ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JPanel())
    users.users.add(alice)
    users.lead.set(alice)
    // While the lead has no active tool window, the editor manager's component is marked.
    markedSoon(editors.component)
    UserFocusManager.getInstance(project).leadActiveToolWindowId.set("Terminal")
    // Once the lead's active tool window is Terminal, that window's decorator is marked instead.
    markedSoon(terminal.decorator)
    users.users.clear()
    markedSoon(null)
    // The state pane's component is gone as well.
    assertEquals(null, service.statePaneController.component)
  }
}
