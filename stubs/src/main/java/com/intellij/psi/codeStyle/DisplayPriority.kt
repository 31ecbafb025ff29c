// Stands in for the host platform: the order of settings pages.
package com.intellij.psi.codeStyle

enum class DisplayPriority { KEY_LANGUAGE_SETTINGS, LANGUAGE_SETTINGS, COMMON_SETTINGS, OTHER_SETTINGS }

interface DisplayPrioritySortable {
  fun getPriority(): DisplayPriority
}
