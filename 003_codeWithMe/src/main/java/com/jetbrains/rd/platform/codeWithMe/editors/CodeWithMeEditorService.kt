/*
 * Holds the lead's editor as a reactive property, null while none is known.
 */
package com.jetbrains.rd.platform.codeWithMe.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

/** Knows the editor in which the lead works. */
class CodeWithMeEditorService(@Suppress("UNUSED_PARAMETER") project: Project) {
  val leadEditor = Property<Editor?>(null)

  /**
   * With no lead editor this is false, since editor is never null.
   */
  fun isLeadEditor(editor: Editor): Boolean = leadEditor.value == editor

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorService = project.getService(CodeWithMeEditorService::class.java)
  }
}
