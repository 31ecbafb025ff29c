package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** The header of the plug-in's popup: the session's users, a close button and a sub-menu. */
class CWMComboboxHeader(project: Project, lifetime: Lifetime, onClose: () -> Unit,
                        onSubMenu: (Pair<ActionGroup, JComponent>) -> Unit) {
  val view: JComponent = throw NotImplementedError("001_com: toolbar access button and its popup work")
}
