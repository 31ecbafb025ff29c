// Stands in for the host platform: message dialog exit codes and icons.
package com.intellij.openapi.ui

import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val YES = DialogWrapper.OK_EXIT_CODE
  const val NO = DialogWrapper.CANCEL_EXIT_CODE

  @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
}
