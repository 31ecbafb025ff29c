// Stands in for the host platform: actions, their presentation, events and data contexts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Dimension
import javax.swing.Icon

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, vararg actions: AnAction) : ActionGroup(text) {
  private val actions = actions.toMutableList()
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var hoveredIcon: Icon? = null
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
  private val properties = HashMap<Any, Any?>()

  fun getClientProperty(key: Any): Any? = properties[key]
  fun putClientProperty(key: Any, value: Any?) { properties[key] = value }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(name) as T?
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>("project")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)
}

object ActionToolbar {
  @JvmField val EXPERIMENTAL_TOOLBAR_MINIMUM_BUTTON_SIZE = Dimension(36, 30)
}

/** The registry of the actions that plug-ins declare, by id. */
class ActionManager {
  private val actions = HashMap<String, AnAction>()

  /**
   * A second registration of an id silently replaces the first in this stub; the IntelliJ
   * Platform's ActionManager reports an error for an id that is already taken.
   */
  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance() = instance
  }
}
