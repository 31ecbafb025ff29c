// Stands in for the host platform: the editor area, one tabbed window of text editors.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.impl.JBEditorTabs
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class FileEditorManagerImpl(project: Project) : FileEditorManager() {
  private val editors = ArrayList<TextEditor>()
  private val window = EditorWindow()
  /** The editor area: a panel that holds the editor tabs. */
  val component: JPanel = JPanel(BorderLayout()).apply { add(window.tabbedPane.tabs, BorderLayout.CENTER) }
  val splitters = EditorsSplitters(window)

  /**
   * Each call opens a new tab, even for a name already open; the platform's FileEditorManager
   * selects the tab of a file already open.
   */
  fun openTextEditor(name: String, text: String): TextEditor {
    val editor = object : TextEditor {
      override val editor: Editor = EditorImpl(text)
      override val name = name
      override val component: JComponent get() = editor.component
    }
    editors.add(editor)
    window.tabbedPane.tabs.addTab(name, editor.component)
    window.tabbedPane.tabs.selectedComponent = editor.component
    return editor
  }

  override fun getSelectedEditor(): FileEditor? = editors.firstOrNull { it.component == window.tabbedPane.tabs.selectedComponent }

  override fun getAllEditors(): Array<FileEditor> = editors.toTypedArray()
}

class EditorTabbedContainer {
  val tabs = JBEditorTabs()
}

class EditorWindow {
  val tabbedPane = EditorTabbedContainer()
}
