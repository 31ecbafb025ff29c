// Stands in for the host platform: the editors open in a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface FileEditor {
  val name: String
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  abstract val selectedEditor: FileEditor?
  abstract fun getAllEditors(): Array<FileEditor>

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManagerImpl::class.java)
  }
}
