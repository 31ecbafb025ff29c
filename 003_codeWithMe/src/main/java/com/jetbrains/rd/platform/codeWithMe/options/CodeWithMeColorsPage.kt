package com.jetbrains.rd.platform.codeWithMe.options

import com.intellij.application.options.colors.ColorSettingsUtil
import com.intellij.application.options.colors.highlighting.HighlightData
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.options.colors.ColorSettingsPage.PreviewCustomizer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.codeStyle.DisplayPriority
import com.intellij.psi.codeStyle.DisplayPrioritySortable
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.carets.RemoteCaretHighlighterRenderer
import com.jetbrains.rd.platform.codeWithMe.control.CodeWithMeColors
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.onTermination
import java.awt.Point
import javax.swing.Icon

class CodeWithMeColorsPage : ColorSettingsPage, DisplayPrioritySortable, PreviewCustomizer {
    private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

    override fun getDisplayName(): String =
        CodeWithMePlatformBundle.message(decode(-625203900 - 18790, 625203900 + 39741, 102491429805835L.toInt()))

    override fun getIcon(): Icon? = null

    override fun getAttributeDescriptors(): Array<AttributesDescriptor> {
        val seed = 126388167160643L.toInt()
        val list = listOf(
            CodeWithMePlatformBundle.message(decode(-164492850 - 37433, -164492850 - 41764, seed)) to CodeWithMeColors.USER_1_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37436, 164492850 + 42561, seed)) to CodeWithMeColors.USER_2_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37435, -164623920 + 64506, seed)) to CodeWithMeColors.USER_3_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37438, -164492850 - 55135, seed)) to CodeWithMeColors.USER_4_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37437, 164492850 + 49178, seed)) to CodeWithMeColors.USER_5_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37424, -164492850 - 51850, seed)) to CodeWithMeColors.USER_6_MARKER,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37423, 164492850 + 56704, seed)) to CodeWithMeColors.USER_1_SELECTION,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37426, 164492850 + 40950, seed)) to CodeWithMeColors.USER_2_SELECTION,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37425, 164492850 + 63902, seed)) to CodeWithMeColors.USER_3_SELECTION,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37428, 164492850 + 60679, seed)) to CodeWithMeColors.USER_4_SELECTION,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37427, -164492850 - 55539, seed)) to CodeWithMeColors.USER_5_SELECTION,
            CodeWithMePlatformBundle.message(decode(-164492850 - 37430, -164492850 - 59523, seed)) to CodeWithMeColors.USER_6_SELECTION,
        )

        val array = list.toTypedArray()
        return array
    }

    infix fun String.to(key: TextAttributesKey): AttributesDescriptor = AttributesDescriptor(this, key)

    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY

    override fun getHighlighter(): SyntaxHighlighter = PlainSyntaxHighlighter()

    override fun getDemoText(): String = decode(1768920720 - 51403, -1768920720 + 50118, 93314985560320L.toInt())

    private val ourAdditionalHighlighting: Map<String, TextAttributesKey> = 30236768511771L.toInt().let { seed ->
        mapOf(
            Pair(decode(-198702120 - 43008, 198702120 + 47709, seed), DefaultLanguageHighlighterColors.INSTANCE_FIELD),
            Pair(decode(-198702120 - 43007, -198702120 - 49754, seed), DefaultLanguageHighlighterColors.STRING),
            Pair(decode(-198702120 - 43010, 198702120 + 40267, seed), DefaultLanguageHighlighterColors.NUMBER),
            Pair(decode(-198702120 - 43009, -198702120 - 41772, seed), DefaultLanguageHighlighterColors.KEYWORD),
            Pair(decode(-198702120 - 43012, -198702120 - 46488, seed), DefaultLanguageHighlighterColors.LINE_COMMENT),
            Pair(decode(-198702120 - 43011, 198702120 + 64322, seed), DefaultLanguageHighlighterColors.BLOCK_COMMENT),
            Pair(decode(-198702120 - 43014, 198702120 + 46738, seed), DefaultLanguageHighlighterColors.SEMICOLON),
            Pair(decode(-198702120 - 43013, 198833190 - 64426, seed), DefaultLanguageHighlighterColors.COMMA),
            Pair(decode(-198702120 - 43016, -198702120 - 60128, seed), DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)
        )
    }

    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = ourAdditionalHighlighting
    override fun getPreviewEditorCustomizer() = this
    override fun getPriority() = DisplayPriority.COMMON_SETTINGS

    override fun addCustomizations(settingsEditor: Editor, selectedKeyName: String?): TextRange? {
        val itemLifetime = lifetimes.next().lifetime

        highlightersData.forEachIndexed { i, d ->
            val start = d.offset
            val len = d.len
            val caretData = RemoteCaretData(
                RdUserModel(i, i.toString(), decode(-298184250 - 14100, 298184250 + 34834, 94163161194101L.toInt()) + i),
                true, null, true, 0, false
            )

            (settingsEditor.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(
                null, start, start + len, 5999,
                HighlighterTargetArea.EXACT_RANGE, false
            ) { h ->
                val renderer = RemoteCaretHighlighterRenderer(caretData)
                if (h.startOffset == h.endOffset) {
                    (h as? RangeMarkerImpl)?.setStickingToRight(true)
                }
                h.customRenderer = renderer

                h.setTextAttributesKey(d.selectionKey)

                when {
                    selectedKeyName == d.markerKey.externalName -> {
                        getRangeAndAddBorder(settingsEditor, i, true)
                    }

                    selectedKeyName == d.selectionKey.externalName -> {
                        getRangeAndAddBorder(settingsEditor, i, false)
                    }
                }

                itemLifetime.onTermination {
                    h.dispose()
                }
            }
        }

        return null
    }

    override fun removeCustomizations(settingsEditor: Editor) {
        lifetimes.terminateCurrent()
    }

    override fun getCustomizationAt(settingsEditor: Editor, location: Point): String? {
        val location = settingsEditor.xyToLogicalPosition(location)
        val mouseOffset = settingsEditor.logicalPositionToOffset(location)

        highlightersData.forEach {
            val markerStart = it.offset

            when {
                mouseOffset == markerStart -> return@getCustomizationAt it.markerKey.externalName
                mouseOffset in markerStart..markerStart + it.len -> return@getCustomizationAt it.selectionKey.externalName
            }
        }

        return null
    }

    private fun getRangeAndAddBorder(editor: Editor, i: Int, isMarker: Boolean): TextRange {
        val keyMap = ColorSettingsUtil.keyToDisplayTextMap(this)

        val start = highlightersData[i].offset
        val end = when (isMarker) {
            true -> start
            false -> start + highlightersData[i].len
        }

        val range = TextRange(start, end)
        HighlightData(
            range.startOffset, range.endOffset, CodeInsightColors.BLINKING_HIGHLIGHTS_ATTRIBUTES
        ).addHighlToView(editor, editor.colorsScheme, keyMap)

        return range
    }

    private val highlightersData = listOf(
        UserHighlighterData(CodeWithMeColors.USER_1_MARKER, CodeWithMeColors.USER_1_SELECTION, 12, 4),
        UserHighlighterData(CodeWithMeColors.USER_2_MARKER, CodeWithMeColors.USER_2_SELECTION, 80, 5),
        UserHighlighterData(CodeWithMeColors.USER_3_MARKER, CodeWithMeColors.USER_3_SELECTION, 145, 2),
        UserHighlighterData(CodeWithMeColors.USER_4_MARKER, CodeWithMeColors.USER_4_SELECTION, 168, 7),
        UserHighlighterData(CodeWithMeColors.USER_5_MARKER, CodeWithMeColors.USER_5_SELECTION, 207, 12),
        UserHighlighterData(CodeWithMeColors.USER_6_MARKER, CodeWithMeColors.USER_6_SELECTION, 256, 3)
    )

    data class UserHighlighterData(val markerKey: TextAttributesKey, val selectionKey: TextAttributesKey, val offset: Int, val len: Int)

    companion object {
        private val CHAR_MASKS = intArrayOf(20, 9, 113, 100, 66, 121, 19)

        private val KEY_OFFSETS = intArrayOf(
            124, 156, 87, 168, 234, 98, 89, 219, 111, 199, 72, 86, 82, 193, 105, 47,
            198, 41, 209, 109, 52, 108, 39, 55, 30, 22, 76, 217, 84, 210, 245, 176,
            136, 223, 115, 133, 57, 141, 66, 203, 81, 244, 253, 8, 6, 18, 70, 60,
            171, 254, 207, 93, 7, 212, 4, 28, 178, 205, 103, 181, 61, 36, 185, 5,
            79, 237, 167, 246, 191, 78, 54, 126, 230, 64, 56, 251, 164, 184, 152, 248,
            195, 63, 102, 120, 146, 177, 182, 170, 202, 34, 106, 49, 100, 238, 46, 85,
            50, 145, 160, 91, 240, 154, 119, 196, 1, 32, 16, 166, 218, 88, 104, 243,
            241, 62, 20, 211, 214, 25, 35, 24, 51, 27, 216, 147, 73, 231, 31, 143,
            165, 134, 94, 235, 226, 220, 75, 127, 43, 12, 155, 161, 135, 131, 121, 142,
            0, 215, 59, 113, 250, 158, 252, 180, 157, 69, 97, 42, 247, 255, 150, 58,
            130, 172, 204, 45, 101, 48, 197, 140, 148, 118, 71, 206, 9, 65, 227, 186,
            92, 11, 112, 225, 26, 174, 68, 114, 110, 169, 200, 128, 228, 44, 208, 173,
            96, 224, 239, 151, 33, 188, 99, 149, 163, 222, 194, 183, 2, 23, 144, 187,
            192, 175, 179, 229, 67, 38, 201, 123, 29, 159, 19, 14, 129, 236, 242, 17,
            221, 13, 3, 132, 40, 95, 138, 233, 77, 190, 10, 189, 139, 83, 125, 162,
            116, 90, 249, 15, 117, 37, 153, 137, 80, 232, 53, 74, 21, 213, 107, 122
        )

        private val encodedStrings: Array<String?> = arrayOfNulls(31)
        private val decodedStrings: Array<String?> = arrayOfNulls(31)

        // The string table is packed as length-prefixed chunks; each chunk is unmasked on load
        init {
            val count = unpack("", 12, 19, 0)
            unpack("", 5, 37, count)
        }

        private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor CHAR_MASKS[j % 7])).toChar()
                }
                encodedStrings[count++] = String(chars).intern()
                position += length
                if (position >= data.length) return count
                length = data[position].code
                position++
            }
        }

        // Decodes a table entry on first use and caches the result
        private fun decode(id: Int, salt: Int, seed: Int): String {
            val index = (id xor seed xor 0xffffc4d5.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val key = salt xor seed
                var even = (key and 0xff) - offset
                if (even < 0) {
                    even += 256
                }
                var odd = ((key and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
