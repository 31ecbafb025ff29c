// Stands in for the host platform: an editor of a file, and a text editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

interface FileEditor {
  val name: String
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}
