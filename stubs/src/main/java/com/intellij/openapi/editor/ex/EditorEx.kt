// Stands in for the host platform: the editor's extended interface and its plain implementation.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

interface EditorEx : Editor {
  fun getScrollPane(): JScrollPane
}

class EditorImpl(text: String) : EditorEx {
  private val textArea = JTextArea(text)
  private val scrollPane = JScrollPane(textArea)
  override val component: JComponent get() = scrollPane
  override val contentComponent: JComponent get() = textArea
  override fun getScrollPane(): JScrollPane = scrollPane
}
