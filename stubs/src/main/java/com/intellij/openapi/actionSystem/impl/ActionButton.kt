// Stands in for the host platform: a toolbar button that shows an action's presentation and performs it on click.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.wm.WindowManager
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

open class ActionButton(private val action: AnAction, private val myPresentation: Presentation, private val myPlace: String,
                        private val minimumSize: Dimension) : JComponent() {
  private var look: Any? = null

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseReleased(e: MouseEvent) = click()
    })
  }

  /**
   * The look is only stored and never affects painting in this stub.
   */
  fun setLook(look: Any?) { this.look = look }

  /** The event that the host makes for this button: its project is the one whose frame holds the button. */
  fun createEvent(): AnActionEvent {
    val project = WindowManager.getInstance().findProject(this)
    val context = DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> this
        else -> null
      }
    }
    return AnActionEvent(context, myPresentation, myPlace)
  }

  fun click() {
    val event = createEvent()
    // The action runs even when update leaves the presentation disabled; the platform's
    // ActionButton performs only an enabled action.
    action.update(event)
    actionPerformed(event)
  }

  open fun actionPerformed(event: AnActionEvent) = action.actionPerformed(event)

  override fun getPreferredSize(): Dimension {
    val icon = myPresentation.icon ?: return minimumSize
    return Dimension(maxOf(minimumSize.width, icon.iconWidth + 4), maxOf(minimumSize.height, icon.iconHeight + 4))
  }

  override fun getMaximumSize(): Dimension = preferredSize

  override fun paintComponent(g: Graphics) {
    val icon = myPresentation.icon ?: return
    icon.paintIcon(this, g, (width - icon.iconWidth) / 2, (height - icon.iconHeight) / 2)
  }

  override fun getToolTipText(): String? = myPresentation.text
}
