// Stands in for the host platform: project frames and tool windows.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.toolWindow.InternalDecoratorImpl
import java.awt.Component
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities

interface IdeFrame {
  val component: JComponent
  val project: Project?
}

/** The stand-in's frame of a project. */
class ProjectFrame(override val project: Project) : JFrame(project.name), IdeFrame {
  override val component: JComponent get() = rootPane

  init {
    defaultCloseOperation = DISPOSE_ON_CLOSE
    WindowManager.getInstance().setFrame(project, this)
  }
}

class WindowManager {
  /**
   * Frames stay in this map after they close, because nothing here removes them; the platform
   * releases a project's frame when the project closes.
   */
  private val frames = HashMap<Project, JFrame>()

  fun setFrame(project: Project, frame: JFrame) { frames[project] = frame }
  fun getFrame(project: Project?): JFrame? = frames[project]
  fun getIdeFrame(project: Project?): IdeFrame? = frames[project] as? IdeFrame

  fun findProject(component: Component): Project? {
    val window: Window = component as? Window ?: SwingUtilities.getWindowAncestor(component) ?: return null
    return frames.entries.firstOrNull { it.value == window || it.value == window.owner }?.key
  }

  companion object {
    private val instance = WindowManager()
    @JvmStatic fun getInstance() = instance
  }
}

class ToolWindow(val id: String, val component: JComponent) {
  val decorator = InternalDecoratorImpl(this)
  var isVisible = false
    private set

  /**
   * Only the flags change here, so the decorator is not placed in any frame; the platform shows
   * the tool window inside the project's frame.
   */
  fun show() { isVisible = true; decorator.isVisible = true }
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String, component: JComponent): ToolWindow = ToolWindow(id, component).also { toolWindows[id] = it }
  fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
