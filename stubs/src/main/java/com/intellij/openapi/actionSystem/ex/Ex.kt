// Stands in for the host platform: actions with their own toolbar component and tooltips.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  companion object {
    @JvmField val COMPONENT_KEY = "customComponent"
  }
}

interface TooltipDescriptionProvider

interface TooltipLinkProvider {
  fun getTooltipLink(owner: JComponent?): TooltipLink?

  class TooltipLink(val tooltip: String, val action: () -> Unit)
}
