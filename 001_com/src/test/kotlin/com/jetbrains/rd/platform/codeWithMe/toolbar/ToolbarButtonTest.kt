/*
 * Drives the Code With Me toolbar button and its popup inside a real Swing frame, using a project,
 * its UserManager and a host user. Swing work runs on the event thread through onEdt, which hands
 * back results and assertion failures. openFrame builds the button through the action and shows
 * it, and update feeds the action an event with the button's data context. openPopup makes the
 * host the current user of an enabled session before clicking. close disposes the frame and
 * cancels any popup after each test.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ProjectFrame
import com.intellij.ui.ColorUtil
import com.intellij.ui.LayeredIcon
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMComboboxHeader
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.time.Duration
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities

class ToolbarButtonTest {
  private val project = Project("toolbar")
  private val users = UserManager.getInstance(project)
  private val host = RdUserModel(ClientId.defaultLocalId.value, "Host")
  private val action = CodeWithMeShowPopupAction()
  private val presentation = Presentation()
  private lateinit var frame: ProjectFrame
  private lateinit var button: CWMShowPopupAction.CwmShowPopupButton

  /**
   * invokeAndWait blocks until the block has run. runCatching with getOrThrow rethrows on the test
   * thread, so a failed assertion on the event thread fails the test instead of being lost there.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  private fun openFrame() = onEdt {
    frame = ProjectFrame(project)
    button = action.createCustomComponent(presentation, CWM_TOOLBAR_WIDGET_PLACE) as CWMShowPopupAction.CwmShowPopupButton
    // Storing the button under COMPONENT_KEY ties the presentation to the component the action
    // created.
    presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
    frame.add(button)
    frame.setSize(400, 300)
    // The frame must be showing, because locationOnScreen, which the popup tests use, throws for a
    // component that is not shown.
    frame.isVisible = true
  }

  private fun update() = action.update(AnActionEvent(DataManager.getInstance().getDataContext(button), presentation, CWM_TOOLBAR_WIDGET_PLACE))
  /**
   * The presentation's icon is layered: layer 0 shows the session state and layer 1 the drop-down
   * triangle, as the first test checks.
   */
  private fun stateIcon() = (presentation.icon as LayeredIcon).getIcon(0)
  /**
   * Lists every descendant depth-first, each component followed by its own children, so labels and
   * buttons nested in panels are found.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  private fun openPopup(): CWMPopup {
    users.users.add(host)
    users.me.set(host)
    users.sessionEnabled.set(true)
    openFrame()
    onEdt { button.click() }
    // The button holds a wrapper whose popup field is the CWMPopup; either !! fails the test if
    // the click opened nothing.
    return button.popup!!.popup!!
  }

  @AfterEach
  fun close() {
    onEdt { if (::frame.isInitialized) frame.dispose(); button.popup?.popup?.cancel() }
  }

  @Test
  fun `the icon follows the session state and the tooltip link opens the learn-more page`() {
    openFrame()
    update()
    // Before sessionEnabled is ever set, the icon is the plain access icon, which differs from the
    // explicit off state checked below.
    assertEquals(AllIcons.CodeWithMe.CwmAccess, stateIcon())
    users.sessionEnabled.set(true)
    update()
    assertEquals(AllIcons.CodeWithMe.CwmAccessOn, stateIcon())
    users.sessionEnabled.set(false)
    update()
    assertEquals(AllIcons.CodeWithMe.CwmAccessOff, stateIcon())
    assertEquals(AllIcons.General.ButtonDropTriangle, (presentation.icon as LayeredIcon).getIcon(1))
    // getTooltipLink must return a link for the button. Running its action records the URL in
    // BrowserUtil.lastBrowsed, and that must match the bundle's learn-more text.
    action.getTooltipLink(button)!!.action()
    assertEquals(CodeWithMePlatformBundle.message("help.toolbar.learn.more.link"), BrowserUtil.lastBrowsed)
  }

  @Test
  fun `a click opens the popup under the button with the group's items, the header and the footer`() {
    // The group is registered before openPopup, so its single item is present when the list is
    // checked to have size 1.
    ActionManager.getInstance().registerAction(ToolbarActionTrackingPopup.POPUP_GROUP_ID,
                                               DefaultActionGroup(null, object : AnAction("Item") {
                                                 override fun actionPerformed(e: AnActionEvent) {}
                                               }))
    val popup = openPopup()
    onEdt {
      assertTrue(popup.isVisible)
      // The popup's top edge must sit exactly at the button's bottom edge on screen.
      assertEquals(button.locationOnScreen.y + button.height, popup.window!!.y)
      assertEquals(1, popup.list.model.size)
      val components = popup.content.all()
      assertTrue(components.filterIsInstance<JLabel>().any { it.text == host.name })
      // single fails the test when no label, or more than one label, carries the text.
      val footer = components.filterIsInstance<JLabel>().single { it.text.orEmpty().contains("%02d".format(29)) }
      assertTrue(footer.isShowing)
      // The footer's button is found by where it sits: it must be showing and share the footer
      // label's parent.
      assertTrue(components.filterIsInstance<JButton>().any { it.isShowing && it.parent == footer.parent })
    }
  }

  @Test
  fun `formatDuration gives hours and minutes and marks the warning`() {
    val popup = openPopup()
    val warning = ColorUtil.toHex(UIUtil.getErrorForeground())
    // 72 minutes is 1 hour 12 minutes, so both numbers must show. With this much time left, the
    // error colour must not.
    val plenty = popup.formatDuration(Duration.ofMinutes(72))
    assertTrue(plenty.contains("1") && plenty.contains("12"))
    assertFalse(plenty.contains(warning))
    // Four minutes must be marked with the error foreground, which is found by its hex form in the
    // formatted text.
    assertTrue(popup.formatDuration(Duration.ofMinutes(4)).contains(warning))
  }

  @Test
  fun `the header's sub-menu opens beside the popup`() {
    ActionManager.getInstance().registerAction(CWMComboboxHeader.SUB_MENU_GROUP_ID, DefaultActionGroup(null, object : AnAction("Follow") {
      override fun actionPerformed(e: AnActionEvent) {}
    }))
    val popup = openPopup()
    onEdt {
      popup.content.all().filterIsInstance<JButton>().first { it.text == CodeWithMePlatformBundle.message("popup.header.more") }.doClick()
      val child = popup.child!!.window!!
      // The sub-menu's window must start 2 pixels to the right of the popup content's right edge.
      assertEquals(popup.content.locationOnScreen.x + popup.content.width + 2, child.x)
      assertTrue(child.isVisible)
    }
  }
}
