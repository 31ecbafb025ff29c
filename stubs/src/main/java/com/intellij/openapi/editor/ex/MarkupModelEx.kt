// Stands in for the host platform: the extended markup model and range highlighter.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter

interface RangeHighlighterEx : RangeHighlighter {
  fun setTextAttributesKey(key: TextAttributesKey?)
}

interface MarkupModelEx : MarkupModel {
  /**
   * Takes a Kotlin function for the attribute change, where the platform's method takes a
   * Consumer.
   */
  fun addRangeHighlighterAndChangeAttributes(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                             targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                             changeAttributesAction: (RangeHighlighterEx) -> Unit): RangeHighlighterEx
}
