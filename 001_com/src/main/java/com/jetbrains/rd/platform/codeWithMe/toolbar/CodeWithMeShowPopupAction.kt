package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle

/** The toolbar button that the host registers: the session's state, and the plug-in's popup on click. */
class CodeWithMeShowPopupAction : CWMShowPopupAction() {
  override val text: String get() = CodeWithMePlatformBundle.message("action.CodeWithMe.ShowPopup.text")
  override val description: String get() = CodeWithMePlatformBundle.message("action.CodeWithMe.ShowPopup.description")
}
