// Stands in for the host platform: colour and text attribute keys, and the global colour scheme.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
  companion object {
    @JvmStatic fun createColorKey(name: String, defaultColor: Color? = null) = ColorKey(name, defaultColor)
  }
}

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes?) {
  override fun toString() = externalName

  companion object {
    private val keys = HashMap<String, TextAttributesKey>()

    @JvmStatic
    fun createTextAttributesKey(name: String, defaultAttributes: TextAttributes? = null): TextAttributesKey =
      synchronized(keys) { keys.getOrPut(name) { TextAttributesKey(name, defaultAttributes) } }
  }
}

object EditorColors {
  @JvmField val NOTIFICATION_BACKGROUND = ColorKey.createColorKey("NOTIFICATION_BACKGROUND", Color(0xFF, 0xF8, 0xDC))
}

object CodeInsightColors {
  @JvmField val BLINKING_HIGHLIGHTS_ATTRIBUTES = TextAttributesKey.createTextAttributesKey(
    "BLINKING_HIGHLIGHTS_ATTRIBUTES", TextAttributes(null, null, Color.RED, TextAttributes.EffectType.BOXED))
}

/** The colour scheme: every key has its default colour or attributes. */
class EditorColorsScheme {
  fun getColor(key: ColorKey): Color? = key.defaultColor
  /**
   * Only the attributes given when the key was created come back; the platform's scheme looks the
   * key up in the scheme and its fallback keys.
   */
  fun getAttributes(key: TextAttributesKey): TextAttributes? = key.defaultAttributes
}

class EditorColorsManager {
  val globalScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance() = instance
  }
}
