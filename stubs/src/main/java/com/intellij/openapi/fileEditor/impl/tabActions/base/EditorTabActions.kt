// Stands in for the host platform: actions shown on an editor tab, over the data that the tab provides.
package com.intellij.openapi.fileEditor.impl.tabActions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

fun interface EditorTabDataProvider<T> {
  fun getList(e: AnActionEvent): List<T>
}

abstract class EditorTabBaseAction<T>(private val provider: EditorTabDataProvider<T>) : AnAction() {
  protected fun getList(e: AnActionEvent): List<T> = provider.getList(e)
}
