// Stands in for the host platform: the display names of a colour page's keys.
package com.intellij.application.options.colors

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.ColorSettingsPage

object ColorSettingsUtil {
  @JvmStatic
  fun keyToDisplayTextMap(page: ColorSettingsPage): Map<TextAttributesKey, String> =
    page.getAttributeDescriptors().associate { it.key to it.displayName }
}
