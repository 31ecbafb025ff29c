// Stands in for the host platform: icon scaling for the main toolbar of the new UI (icons keep their size here).
package com.intellij.openapi.wm.impl.headertoolbar

import com.intellij.openapi.actionSystem.Presentation

fun scalePresentationIcons(presentation: Presentation) {
  presentation.hoveredIcon = presentation.hoveredIcon ?: presentation.icon
}
