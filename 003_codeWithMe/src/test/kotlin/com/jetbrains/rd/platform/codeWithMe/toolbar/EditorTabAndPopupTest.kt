/*
 * Tests three parts of the session toolbar: the editor-tab action that lists users, the port
 * forwarding dialog's input checks, and the session popup's footer and duration text. Swing parts
 * are built and queried on the event dispatch thread through onEdt. The popup's footer label is
 * driven by the session status property.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.wm.ProjectFrame
import com.intellij.ui.ColorUtil
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.CreatePortForwardingDialog
import com.jetbrains.rd.platform.codeWithMe.session.InCodeWithMeSessionStatusService
import com.jetbrains.rd.platform.codeWithMe.tabection.CWMSeveralUsersAction
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Component
import java.awt.Container
import java.time.Duration
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities

class EditorTabAndPopupTest {
  private val project = Project("popup")

  /**
   * invokeAndWait would wrap an exception thrown by the block, so runCatching keeps it and
   * getOrThrow rethrows it unchanged on the test thread.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  /**
   * Returns all descendants depth first, each parent before its children.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the users action hides while the users fit and lists fifteen of the rest`() {
    fun update(count: Int) = Presentation().also {
      val users = (1..count).map { i -> RdUserModel(i, "guest-$i", "User $i") }
      CWMSeveralUsersAction(3, EditorTabDataProvider { users }).update(AnActionEvent(DataManager.getInstance().getDataContext(null), it, "tab"))
    }
    // Three users, the same as the 3 given to the action, keep it hidden.
    assertFalse(update(3).isEnabledAndVisible)
    val many = update(20)
    assertTrue(many.isEnabledAndVisible)
    assertTrue(many.icon!!.iconWidth > 0)
    // Only users 1 to 15 are named; the trailing < stops User 1 from matching inside User 15.
    assertTrue((1..15).all { many.text!!.contains("User $it<") }, many.text)
    assertTrue((16..20).none { many.text!!.contains("User $it<") }, many.text)
  }

  @Test
  fun `the port dialog validates each kind of input and gives the accepted port`() = onEdt {
    // Port 8080 is passed in as already taken.
    val dialog = CreatePortForwardingDialog(project, setOf(8080))
    val field = dialog.window.contentPane.let { it as Container }.all().filterIsInstance<JBTextField>().single()
    val validator = ComponentValidator.getInstance(field)!!
    assertFalse(dialog.isOKActionEnabled)
    // Sets the text and reads the validator's info; null means the text is accepted.
    fun check(text: String) = validator.also { field.text = text }.validationInfo
    // Not a number, 0, 65536 and the taken 8080 are each refused: OK stays disabled and getResult
    // throws.
    for (refused in listOf("abc", "0", "65536", "8080")) {
      assertNotNull(check(refused))
      assertFalse(dialog.isOKActionEnabled)
      assertThrows<IllegalStateException> { dialog.getResult() }
    }
    assertNull(check("3000"))
    // An accepted port comes back paired with TCP.
    assertEquals(3000 to RdPortType.TCP, dialog.getResult())
  }

  @Test
  fun `the popup's footer follows the session status and formatDuration marks the warning`() {
    val users = UserManager.getInstance(project)
    val host = RdUserModel(0, ClientId.defaultLocalId.value, "Host")
    users.users.add(host)
    // The host user is listed and set as me, and the session is enabled, before the popup is
    // built.
    users.me.set(host)
    users.sessionEnabled.set(true)
    val status = InCodeWithMeSessionStatusService.getInstance(project).statusProperty
    onEdt {
      val frame = ProjectFrame(project).apply { setSize(300, 200); isVisible = true }
      val popup = CWMPopup(DefaultActionGroup(), DataManager.getInstance().getDataContext(frame.rootPane), false, {}, 10, false, null)
      popup.showUnderneathOf(frame.rootPane)
      // The footer is the parent of the one button whose grandparent is the popup's content.
      val footer = popup.content.all().filterIsInstance<JButton>().single { it.parent.parent == popup.content }.parent as Container
      val label = footer.all().filterIsInstance<JLabel>().single()
      assertFalse(label.isVisible)
      // At 25 minutes the label shows formatDuration's text.
      status.set(Duration.ofMinutes(25))
      assertTrue(label.isVisible && label.text == popup.formatDuration(Duration.ofMinutes(25)))
      assertTrue(footer.all().filterIsInstance<JButton>().single().isVisible)
      val warning = ColorUtil.toHex(UIUtil.getErrorForeground())
      // The error colour is absent at 25 minutes and present at 3 minutes.
      assertFalse(popup.formatDuration(Duration.ofMinutes(25)).contains(warning))
      assertTrue(popup.formatDuration(Duration.ofMinutes(3)).contains(warning))
      status.set(null)
      assertFalse(label.isVisible)
      // Closes the popup and the frame so that no window stays open.
      popup.cancel()
      frame.dispose()
    }
  }
}
