// Stands in for the host platform: a text editor, its positions and its highlighter colours.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import java.awt.Point
import javax.swing.JComponent

interface Editor {
  val component: JComponent
  val contentComponent: JComponent
  val markupModel: MarkupModel
  val colorsScheme: EditorColorsScheme
  fun xyToLogicalPosition(point: Point): LogicalPosition
  fun logicalPositionToOffset(position: LogicalPosition): Int
  fun offsetToXY(offset: Int): Point
  val lineHeight: Int
}

data class LogicalPosition(val line: Int, val column: Int)

object DefaultLanguageHighlighterColors {
  /**
   * These keys carry no default attributes here, so the stub's scheme gives null for them; in the
   * platform the colour scheme supplies their attributes.
   */
  @JvmField val INSTANCE_FIELD = TextAttributesKey.createTextAttributesKey("DEFAULT_INSTANCE_FIELD")
  @JvmField val STRING = TextAttributesKey.createTextAttributesKey("DEFAULT_STRING")
  @JvmField val NUMBER = TextAttributesKey.createTextAttributesKey("DEFAULT_NUMBER")
  @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val LINE_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT")
  @JvmField val BLOCK_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_BLOCK_COMMENT")
  @JvmField val SEMICOLON = TextAttributesKey.createTextAttributesKey("DEFAULT_SEMICOLON")
  @JvmField val COMMA = TextAttributesKey.createTextAttributesKey("DEFAULT_COMMA")
  @JvmField val VALID_STRING_ESCAPE = TextAttributesKey.createTextAttributesKey("DEFAULT_VALID_STRING_ESCAPE")
}
