/*
 * Tests the colour settings page for per-user markers and selections: its twelve keys, its tagged
 * demo text and its preview customizer. previewText strips the page's tags, and ranges holds
 * offsets into that stripped text. The customizer test runs on the event dispatch thread over an
 * editor holding that text.
 */
package com.jetbrains.rd.platform.codeWithMe.options

import com.intellij.application.options.colors.highlighting.HighlightsExtractor
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.jetbrains.rd.platform.codeWithMe.carets.RemoteCaretHighlighterRenderer
import com.jetbrains.rd.platform.codeWithMe.control.CodeWithMeColors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.SwingUtilities

class CodeWithMeColorsPageTest {
  private val page = CodeWithMeColorsPage()
  /**
   * Offset and length of each user's caret range, users 1 to 6 in order; for example, 207 to 12
   * spans 207..219.
   */
  private val ranges = listOf(12 to 4, 80 to 5, 145 to 2, 168 to 7, 207 to 12, 256 to 3)
  private val markers = with(CodeWithMeColors) { listOf(USER_1_MARKER, USER_2_MARKER, USER_3_MARKER, USER_4_MARKER, USER_5_MARKER, USER_6_MARKER) }
  private val selections = with(CodeWithMeColors) {
    listOf(USER_1_SELECTION, USER_2_SELECTION, USER_3_SELECTION, USER_4_SELECTION, USER_5_SELECTION, USER_6_SELECTION)
  }

  /**
   * The highlights collected while stripping go into a list that is thrown away.
   */
  private fun previewText() = HighlightsExtractor(page.getAdditionalHighlightingTagToDescriptorMap()).extractHighlights(page.getDemoText(), ArrayList())

  @Test
  fun `the page describes the twelve keys and a demo text tagged with its own tags`() {
    assertTrue(page.getDisplayName().isNotBlank())
    val descriptors = page.getAttributeDescriptors()
    assertEquals(markers + selections, descriptors.map { it.key })
    assertEquals(12, descriptors.map { it.displayName }.filter { it.isNotBlank() }.toSet().size)
    // The set of tags used in the demo text, opening or closing, must equal the page's tag keys.
    val tags = Regex("</?([a-z_]+)>").findAll(page.getDemoText()).map { it.groupValues[1] }.toSet()
    assertEquals(page.getAdditionalHighlightingTagToDescriptorMap().keys, tags)
    val text = previewText()
    assertTrue(ranges.all { (offset, length) -> text.substring(offset, offset + length).all { it.isLetter() } }, text)
    assertTrue(page.getHighlighter() is PlainSyntaxHighlighter)
  }

  @Test
  fun `the customizer adds the carets and the border, names the key under a point and removes what it added`() = SwingUtilities.invokeAndWait {
    val editor = EditorImpl(previewText())
    editor.contentComponent.size = editor.contentComponent.preferredSize
    // Customizing for the fourth selection key puts the border on the fourth range, 168 plus 7, so
    // 168..175.
    page.getPreviewEditorCustomizer().addCustomizations(editor, selections[3].externalName)
    val carets = editor.markupModel.allHighlighters.filter { it.customRenderer is RemoteCaretHighlighterRenderer }
    assertEquals(ranges.map { (offset, length) -> offset to offset + length }, carets.map { it.startOffset to it.endOffset })
    // Caret user ids run from 0 to 5 in range order.
    assertEquals((0..5).toList(), carets.map { (it.customRenderer as RemoteCaretHighlighterRenderer).caretData.user.id })
    val border = editor.markupModel.allHighlighters.single { it.customRenderer == null }
    assertEquals(CodeInsightColors.BLINKING_HIGHLIGHTS_ATTRIBUTES.defaultAttributes, border.getTextAttributes())
    assertEquals(168 to 175, border.startOffset to border.endOffset)
    // A point just right of and below an offset's position, so it falls inside that character.
    fun at(offset: Int) = editor.offsetToXY(offset).let { Point(it.x + 1, it.y + 2) }
    assertEquals(markers[1].externalName, page.getCustomizationAt(editor, at(80)))
    // Offset 210 lies in 207..219, the fifth range, so it names user 5's selection key.
    assertEquals(selections[4].externalName, page.getCustomizationAt(editor, at(210)))
    assertEquals(null, page.getCustomizationAt(editor, at(0)))
    // Removal takes away only the carets; the border stays, and the caret highlighters become
    // invalid.
    page.removeCustomizations(editor)
    assertEquals(listOf(border), editor.markupModel.allHighlighters)
    assertTrue(carets.none { it.isValid })
  }

}
