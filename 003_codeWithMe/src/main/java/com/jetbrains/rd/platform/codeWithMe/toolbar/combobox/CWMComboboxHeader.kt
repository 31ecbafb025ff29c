/*
 * Builds a header panel with a users row on the left and two buttons on the right. The row follows
 * the project's user list for the given lifetime. The close button only calls onClose, and the
 * other button shows a list popup that createStep makes from the registered sub-menu group.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The header of the plug-in's popup: the session's users, a button that opens the sub-menu of [SUB_MENU_GROUP_ID]
 * below itself, and a close button.
 */
class CWMComboboxHeader(private val project: Project, lifetime: Lifetime, onClose: () -> Unit,
                        createStep: (ActionGroup) -> ListPopupStep<*>) {
  private val usersPanel = JPanel(FlowLayout(FlowLayout.LEFT, 6, 2))
  private val moreButton = JButton(CodeWithMePlatformBundle.message("popup.header.more"))
  private val closeButton = JButton(CodeWithMePlatformBundle.message("popup.header.close"))
  val view: JComponent = JPanel(BorderLayout()).apply {
    add(usersPanel, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.RIGHT, 2, 2)).apply { add(moreButton); add(closeButton) }, BorderLayout.EAST)
  }

  init {
    val users = UserManager.getInstance(project).users
    // Every change to the list rebuilds the whole row from the current users, so the labels keep
    // the list's order; revalidate lays out the new labels.
    users.advise(lifetime) {
      usersPanel.removeAll()
      users.forEach { usersPanel.add(JLabel(it.name)) }
      usersPanel.revalidate()
    }
    closeButton.addActionListener { onClose() }
    moreButton.addActionListener {
      // If the id is not registered or is not a group, the click does nothing.
      val group = ActionManager.getInstance().getAction(SUB_MENU_GROUP_ID) as? ActionGroup ?: return@addActionListener
      ListPopupImpl(project, createStep(group)).showUnderneathOf(moreButton)
    }
  }

  companion object {
    const val SUB_MENU_GROUP_ID = "CodeWithMe.HeaderSubMenu"
  }
}
