// Stands in for the host platform: a settings page for colours, with a preview editor that pages may customize.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.util.TextRange
import java.awt.Point
import javax.swing.Icon

class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)

/**
 * An empty class in this stub, unlike the platform's, which holds a display name, a colour key and
 * a kind.
 */
class ColorDescriptor {
  companion object {
    @JvmField val EMPTY_ARRAY = arrayOf<ColorDescriptor>()
  }
}

interface ColorSettingsPage {
  fun getDisplayName(): String
  fun getIcon(): Icon?
  fun getAttributeDescriptors(): Array<AttributesDescriptor>
  fun getColorDescriptors(): Array<ColorDescriptor>
  fun getHighlighter(): SyntaxHighlighter
  fun getDemoText(): String
  fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>?
  fun getPreviewEditorCustomizer(): PreviewCustomizer? = null

  interface PreviewCustomizer {
    fun addCustomizations(settingsEditor: Editor, selectedKeyName: String?): TextRange?
    fun removeCustomizations(settingsEditor: Editor)
    fun getCustomizationAt(settingsEditor: Editor, location: Point): String?
  }
}
