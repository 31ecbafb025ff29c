// Stands in for the host platform: the steps of list popups.
package com.intellij.openapi.ui.popup

interface PopupStep<T> {
  val title: String?
  fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
  fun hasSubstep(selectedValue: T): Boolean
}

interface ListPopupStep<T> : PopupStep<T> {
  val values: List<T>
  fun getTextFor(value: T): String
}
