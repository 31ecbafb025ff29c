// Stands in for the host platform: colour keys and the global colour scheme.
package com.intellij.openapi.editor.colors

import java.awt.Color

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
  companion object {
    @JvmStatic fun createColorKey(name: String, defaultColor: Color? = null) = ColorKey(name, defaultColor)
  }
}

object EditorColors {
  @JvmField val NOTIFICATION_BACKGROUND = ColorKey.createColorKey("NOTIFICATION_BACKGROUND", Color(0xFF, 0xF8, 0xDC))
}

class EditorColorsScheme {
  private val colors = HashMap<ColorKey, Color?>()
  fun getColor(key: ColorKey): Color? = if (key in colors) colors[key] else key.defaultColor
  fun setColor(key: ColorKey, color: Color?) { colors[key] = color }
}

class EditorColorsManager {
  val globalScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance() = instance
  }
}
