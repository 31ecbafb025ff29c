/*
 * Tracks the local user's collaboration state (none, following a lead, full sync, being followed,
 * or a stopped variant) and picks the Swing component that the state pane should frame. The init
 * block subscribes to changes in users, lead and followers and recomputes the state through
 * checkState. While any users exist, a 40 ms Swing timer calls checkMarkedComponent and passes the
 * result to StatePaneController.show. checkMarkedComponent prefers a tool window component and
 * falls back to the editor tab container. When the user set empties, the timer's lifetime ends and
 * the mark is cleared later on the event thread.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.editors.CodeWithMeEditorService
import com.jetbrains.rd.platform.codeWithMe.users.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.Timer

internal class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service<CodeWithMeEditorMarkService>()
    }
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  internal val userManager = UserManager.getInstance(project)
  private val editorService = CodeWithMeEditorService.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  internal val state : Property<State> = Property(State.NONE)
  internal val active : Property<Boolean> = Property(false)
  internal var activeComponentUpdater : Timer? = null
  internal val markedComponent : Property<JComponent?> = Property(null)

  internal val statePaneController: StatePaneController

  /**
   * With clear false, a stopped state is kept as it is. Otherwise, users present with no lead and
   * no followers gives NONE, while a lead with full sync gives FULL_SYNC. active is true for every
   * state except NONE.
   */
  internal fun checkState(clear : Boolean = false) {
    if (!clear && (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED)) {
      return // keep the stopped states unless asked to clear them
    }

    val currentState = if (userManager.users.size <= 0) {
      State.NONE
    }
    else {
      val mainUser = userManager.lead.value
      if (mainUser == null) {
        if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY
      } else {
        if (userManager.isFullSyncWith(mainUser)) State.FULL_SYNC else State.FOLLOWING
      }
    }
    state.set(currentState)
    active.set(state.value != State.NONE)
  }

  internal fun checkMarkedComponent() {
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  /**
   * In these states the local user's own selected editor is marked instead of the lead's editor.
   */
  private fun isSelectedEditorActive() : Boolean {
    return when(state.value) {
      State.FULL_SYNC_STOPPED -> true
      State.FOLLOWING_STOPPED -> true
      State.FOLLOWED_BY -> true
      else -> false
    }
  }

  private fun getEditorComponent() : JComponent? {
    fun findLeadEditor() : Editor? {
      val selectedEditor = fileEditorManager.selectedEditor
      val currentTextEditor = (selectedEditor as? TextEditor)?.editor

      if (isSelectedEditorActive()) {
        return currentTextEditor
      } else if (currentTextEditor != null){
        if (editorService.isLeadEditor(currentTextEditor)) {
          return currentTextEditor
        } else {
          // When the selected editor is not the lead's, every open text editor is scanned and the
          // first one the service reports as a lead editor is taken, or null if there is none.
          return fileEditorManager.getAllEditors().filterIsInstance<TextEditor>().map { it.editor }.filter { editorService.isLeadEditor(it) }.firstOrNull()
        }
      }

      return null
    }

    // Null is returned if the editor is not an EditorEx or has no JBEditorTabs ancestor; otherwise
    // the parent of those tabs is marked.
    val editorEx = findLeadEditor() as? EditorEx ?: return null
    val tabsComponent : JBEditorTabs? = ComponentUtil.getParentOfType(JBEditorTabs::class.java, editorEx.getScrollPane())
    return tabsComponent?.getParent() as? JComponent
  }

  private fun getToolWindowComponent() : JComponent? {
    // In FOLLOWING and FULL_SYNC the tool window id comes from the lead; in the other non-NONE
    // states it comes from the local user, and NONE yields null.
    val currentActiveToolWindowId = when (state.value) {
      State.FOLLOWING -> userFocusManager.getLeadActiveToolWindowId()
      State.FULL_SYNC -> userFocusManager.getLeadActiveToolWindowId()
      State.FOLLOWED_BY -> userFocusManager.getCurrentActiveToolWindowId()
      State.FOLLOWING_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
      State.FULL_SYNC_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
      else -> null
    } ?: return null
    val toolWindow : ToolWindow? = toolWindowManager.getToolWindow(currentActiveToolWindowId)
    if (toolWindow == null) return null

    // For a hidden tool window while following or syncing, the callback given to autoOpen re-runs
    // checkState only if the lead's active tool window is still this one.
    if (!toolWindow.isVisible) { // autoopen tool windows
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          val activeToolWindowId = userFocusManager.getLeadActiveToolWindowId()
          if (activeToolWindowId == toolWindow.id) {
            checkState()
          }
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          val activeToolWindowId = userFocusManager.getLeadActiveToolWindowId()
          if (activeToolWindowId == toolWindow.id) {
            checkState()
          }
        }
      }
    }

    // A parent of any other type gives null, so checkMarkedComponent falls back to the editor
    // component.
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  init {
    val projectLifetime = project.getLifetime()

    // This is true exactly while the user set is non-empty, and it decides below whether the timer
    // runs.
    val shouldRetainPanel = Property<Boolean>(false)
    userManager.users.advise(projectLifetime) {
      shouldRetainPanel.set(userManager.users.isNotEmpty())
    }

    val fileTabsHeight = Property<Int?>(null)
    // The lambda yields the border thickness of the current window's tabs, or one scaled pixel
    // when there is no window or the tabs are not a JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, {
      val tabbedPaneWrapper = fileEditorManager.splitters.getCurrentWindow()?.tabbedPane
      when (val component = tabbedPaneWrapper?.tabs) {
        is JBTabsImpl -> component.getBorderThickness()
        else -> JBUI.scale(1)
      }
    }, fileTabsHeight)

    userManager.lead.advise(projectLifetime) { checkState() }
    userManager.followers.advise(projectLifetime) { checkState() }
    // view supplies a new lifetime for each value, so the timer stops when retain changes or the
    // project lifetime ends. On false, the tab height is reset and the mark is cleared through
    // invokeLater.
    shouldRetainPanel.view(projectLifetime) { lt, retain ->
      if (!retain) {
        fileTabsHeight.set(null)
      }
      checkState()
      if (retain) activeComponentUpdater = Timer(40) { checkMarkedComponent(); statePaneController.show(markedComponent.value) }
        .apply { start(); lt.onTermination { stop() } }
      else SwingUtilities.invokeLater { markedComponent.set(null); statePaneController.show(null) }
    }
  }
}
