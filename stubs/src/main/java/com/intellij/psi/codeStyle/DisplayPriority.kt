// Stands in for the host platform: the order of settings pages.
package com.intellij.psi.codeStyle

enum class DisplayPriority { COMMON_SETTINGS }

interface DisplayPrioritySortable {
  fun getPriority(): DisplayPriority
}
