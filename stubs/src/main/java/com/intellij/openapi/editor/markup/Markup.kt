// Stands in for the host platform: the editor's range highlighters, their attributes and custom renderers.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import java.awt.Color
import java.awt.Graphics

/**
 * Immutable in this stub, unlike the platform's TextAttributes, whose colours and effect have
 * setters.
 */
data class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, val effectColor: Color?, val effectType: EffectType?) {
  enum class EffectType { BOXED }
}

enum class HighlighterTargetArea { EXACT_RANGE }

fun interface CustomHighlighterRenderer {
  fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}

interface RangeHighlighter {
  val startOffset: Int
  val endOffset: Int
  val layer: Int
  val isValid: Boolean
  var customRenderer: CustomHighlighterRenderer?
  fun getTextAttributes(): TextAttributes?
  fun dispose()
}

interface MarkupModel {
  val allHighlighters: List<RangeHighlighter>
}
