package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** The place of the plug-in's widget in the main toolbar. */
const val CWM_TOOLBAR_WIDGET_PLACE = "CodeWithMeToolbarWidget"

/** The plug-in's actions update through [doUpdate]. */
abstract class CWMAction : AnAction() {
  final override fun update(e: AnActionEvent) = doUpdate(e)

  abstract fun doUpdate(e: AnActionEvent)
}
