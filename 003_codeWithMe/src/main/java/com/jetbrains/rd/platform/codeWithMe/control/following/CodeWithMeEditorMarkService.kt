/*
 * Tracks the project's collaboration state (following a lead, full sync, being followed, or
 * stopped) from the user manager and, while users are present, polls on a 40 ms Swing timer for
 * the component to mark. That component is the relevant active tool window if there is one,
 * otherwise the container around the relevant text editor's tabs. checkState derives state and
 * active from the users, the lead and the followers. Each timer tick writes the chosen component
 * into markedComponent and into a wrapper property shared with StatePaneController. The timer is
 * stopped and the wrapper cleared both when users disappear and when the view lifetime ends.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.editors.CodeWithMeEditorService
import com.jetbrains.rd.platform.codeWithMe.users.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.JComponent
import javax.swing.Timer

class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.getService(CodeWithMeEditorMarkService::class.java)
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  internal val userManager = UserManager.getInstance(project)
  private val editorService = CodeWithMeEditorService.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  internal val state: Property<State> = Property(State.NONE)
  internal val active: Property<Boolean> = Property(false)

  private var activeComponentUpdater: Timer? = null

  internal val markedComponent  = Property<JComponent?>(null)

  internal val statePaneController: StatePaneController


  private fun checkMarkedComponent() {
    // The tool window takes precedence over the editor; the result is null when neither is found.
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  private fun getEditorComponent(): JComponent? {
    val selectedTextEditor = fileEditorManager.selectedEditor as? TextEditor
    val selectedEditor = selectedTextEditor?.editor
    // In followed-by and stopped states the local selected editor is used as is; in any other
    // state it counts only if it is a lead editor, otherwise the first lead editor among all open
    // text editors is taken.
    val editor = if (isSelectedEditorActive())  selectedEditor else {
      if (selectedEditor != null) {
        if (editorService.isLeadEditor(selectedEditor)) {
          selectedEditor
        }
        else fileEditorManager.allEditors.filterIsInstance<TextEditor>() // try find lead editor somewhere in the editors
          .map{it.editor}
          .filter { editorService.isLeadEditor(it) }.firstOrNull()
      }
      else null
    }
    // A null or non-EditorEx editor yields null, since its scroll pane is needed to find the
    // enclosing tabs.
    if (editor !is EditorEx) return null
    val editorTabs = ComponentUtil.getParentOfType(JBEditorTabs::class.java, editor.scrollPane)
    // The marked component is the parent of the JBEditorTabs, not the tabs themselves.
    return editorTabs?.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean = state.value == State.FOLLOWED_BY ||
                                                  state.value == State.FOLLOWING_STOPPED ||
                                                  state.value == State.FULL_SYNC_STOPPED

  private fun getToolWindowComponent() : JComponent? {
    // Following and full sync look at the lead's active tool window; followed-by and stopped
    // states look at the local user's; NONE marks nothing.
    val toolWindowId = when (state.value) {
        State.FOLLOWING -> userFocusManager.leadActiveToolWindowId
        State.FULL_SYNC -> userFocusManager.leadActiveToolWindowId
        State.FOLLOWED_BY -> userFocusManager.currentActiveToolWindowId
        State.FOLLOWING_STOPPED -> userFocusManager.currentActiveToolWindowId
        State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
        else -> null
    }?: return null
    val toolWindow = toolWindowManager.getToolWindow(toolWindowId)?: return null
    // A hidden tool window is shown only while following or in full sync, inside
    // CodeWithMeToolWindowCookie.autoOpen; its decorator is returned either way.
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      if (state.value == State.FULL_SYNC) CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
    }
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  internal fun checkState(clear: Boolean = false) {
    // stopped states are kept unless explicitly cleared
    if ((state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) && !clear) return
    // With users present: a lead in full sync gives FULL_SYNC, a lead without it gives FOLLOWING,
    // no lead but some followers gives FOLLOWED_BY, otherwise NONE. This never produces the
    // stopped states.
    state.set(when {
      userManager.users.size <= 0 -> State.NONE
      else -> userManager.lead.value?.let { if (userManager.isFullSyncWith(it)) State.FULL_SYNC else State.FOLLOWING }
              ?: if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY
    })
    // Stopped states also count as active.
    active.set(state.value != State.NONE)
  }

  init {
    val usersPresent = Property(false)
    // Every change to users, lead or followers re-runs checkState, which leaves a stopped state
    // untouched.
    userManager.users.advise(project.lifetime) { usersPresent.set(userManager.users.isNotEmpty()); checkState() }
    userManager.lead.advise(project.lifetime) { checkState() }
    userManager.followers.advise(project.lifetime) { checkState() }
    val markedComponentWrapper = Property<JComponent?>(null)

    // The border thickness comes from the current editor window's tabs, falling back to one scaled
    // pixel.
    statePaneController = StatePaneController(userManager, state, {
      (fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs as? JBTabsImpl)?.borderThickness ?: JBUI.scale(1)
    }, markedComponentWrapper)
    usersPresent.view(project.lifetime) lifetime@{lt, value ->
      if (!value) {
        activeComponentUpdater?.stop()
        activeComponentUpdater = null
        markedComponentWrapper.set(null)
        return@lifetime
      }

      // A javax.swing.Timer repeats by default, so the marked component is refreshed every 40 ms
      // on the Swing thread.
      activeComponentUpdater = Timer(40) {
        checkMarkedComponent()
        markedComponentWrapper.set(markedComponent.value)
      }
      activeComponentUpdater?.start()
      // The nested lifetime ends when usersPresent changes or the project closes, so each started
      // timer is stopped before the next one can be created.
      lt.onTermination {
        activeComponentUpdater?.stop()
        activeComponentUpdater = null
        markedComponentWrapper.set(null)
      }
    }
  }
}
