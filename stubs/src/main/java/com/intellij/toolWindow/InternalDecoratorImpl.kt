// Stands in for the host platform: the panel that frames a tool window's component.
package com.intellij.toolWindow

import com.intellij.openapi.wm.ToolWindow
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class InternalDecoratorImpl(val toolWindow: ToolWindow) : JPanel(BorderLayout()) {
  init {
    border = BorderFactory.createTitledBorder(toolWindow.id)
    add(toolWindow.component, BorderLayout.CENTER)
    isVisible = false
  }
}
