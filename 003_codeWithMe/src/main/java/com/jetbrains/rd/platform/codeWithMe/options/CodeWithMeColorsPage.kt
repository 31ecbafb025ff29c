/*
 * Provides an editor color settings page for six users' marker and selection colors, with a
 * plain-text preview that shows remote-caret highlighters at fixed offsets. It lists twelve
 * attribute entries, and it maps extra preview tags onto standard language colors. Preview
 * customization is driven by the settings dialog: addCustomizations paints one highlighter per
 * user entry under a fresh lifetime, removeCustomizations ends that lifetime, and
 * getCustomizationAt maps a mouse position back to a key name. Display texts, tag names and the
 * demo text come from a companion string table that is unpacked once when the class loads, then
 * decoded on demand and cached per index.
 */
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

/**
 * The page is its own preview customizer, because getPreviewEditorCustomizer returns this, so the
 * preview callbacks below share the same lifetimes and highlightersData.
 */
class CodeWithMeColorsPage : ColorSettingsPage, DisplayPrioritySortable, PreviewCustomizer {
    /**
     * Each addCustomizations call takes the next lifetime from here, and removeCustomizations
     * terminates the current one; highlighters registered on a lifetime are disposed when it ends.
     */
    private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

    /**
     * The bundle key is produced by decode, so the page title depends on the companion table
     * having been filled by init.
     */
    override fun getDisplayName(): String =
        CodeWithMePlatformBundle.message(decode(-625203900 - 18790, 625203900 + 39741, 102491429805835L.toInt()))

    override fun getIcon(): Icon? = null

    /**
     * Builds the descriptors in a fixed order: markers for users 1 to 6, then selections for users
     * 1 to 6. Every decode call shares one seed, so each entry's table index depends on both its
     * id and that seed.
     */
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

        // The list is already typed as AttributesDescriptor, because the member infix to below
        // turns each pair into a descriptor, not a Pair.
        return list.toTypedArray()
    }

    /**
     * This member extension takes precedence over the standard Pair-building to inside this class,
     * which is what lets the list in getAttributeDescriptors hold descriptors directly.
     */
    infix fun String.to(key: TextAttributesKey): AttributesDescriptor = AttributesDescriptor(this, key)

    /**
     * The page has no standalone color entries, only text attribute entries.
     */
    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY

    /**
     * With the plain highlighter, the preview gets its colors only from the tag map below and from
     * the highlighters added in addCustomizations.
     */
    override fun getHighlighter(): SyntaxHighlighter = PlainSyntaxHighlighter()

    /**
     * The offsets in highlightersData are positions in the preview editor's document built from
     * this text, so changing the text means rechecking those offsets.
     */
    override fun getDemoText(): String = decode(1768920720 - 51403, -1768920720 + 50118, 93314985560320L.toInt())

    /**
     * Nine tag names, each decoded once when an instance is built, map preview markup onto
     * standard language colors. The companion table must already be filled, which the companion
     * init guarantees before any instance exists.
     */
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

    /**
     * For every entry in highlightersData, adds an exact-range highlighter on layer 5999 and
     * configures it in the callback. Each highlighter gets a remote-caret renderer for user index
     * i and the entry's selection attributes. If selectedKeyName matches the entry's marker or
     * selection key, a blinking border is added and that range is returned; with a null or
     * unmatched name the result is null.
     */
    override fun addCustomizations(settingsEditor: Editor, selectedKeyName: String?): TextRange? {
        // Taking the next lifetime ends the lifetime of the previous call, so repeated calls do
        // not stack highlighters.
        val itemLifetime = lifetimes.next().lifetime
        // Assigned inside the highlighter callback, so the returned value relies on that callback
        // having run before the loop finishes.
        var selectedRange: TextRange? = null

        highlightersData.forEachIndexed { i, data ->
            val start = data.offset
            val len = data.len
            // The user model uses the list index i as its id, the index as text for the second
            // field, and a decoded prefix followed by i for the third; the other arguments are
            // fixed for every entry.
            val caretData = RemoteCaretData(
                RdUserModel(i, i.toString(), decode(-298184250 - 14100, 298184250 + 34834, 94163161194101L.toInt()) + i),
                true, null, true, 0, false
            )

            (settingsEditor.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(
                null, start, start + len, 5999,
                HighlighterTargetArea.EXACT_RANGE, false
            ) { highlighter ->
                val renderer = RemoteCaretHighlighterRenderer(caretData)
                // An empty range is set to stick to the right, so text inserted at that offset
                // keeps the marker after it; highlighters that are not RangeMarkerImpl are left
                // unchanged.
                if (highlighter.startOffset == highlighter.endOffset) {
                    (highlighter as? RangeMarkerImpl)?.setStickingToRight(true)
                }
                highlighter.customRenderer = renderer

                // Only the selection key colors the range; the marker key is used here just to
                // match selectedKeyName.
                highlighter.setTextAttributesKey(data.selectionKey)

                when {
                    // Selecting a marker key yields a zero-width range at the entry's offset,
                    // which is the caret position.
                    selectedKeyName == data.markerKey.externalName -> {
                        selectedRange = getRangeAndAddBorder(settingsEditor, i, true)
                    }

                    // Selecting a selection key yields the whole range, offset to offset plus len.
                    selectedKeyName == data.selectionKey.externalName -> {
                        selectedRange = getRangeAndAddBorder(settingsEditor, i, false)
                    }
                }

                // Ties disposal to this call's lifetime, so the next addCustomizations or
                // removeCustomizations removes the highlighter.
                itemLifetime.onTermination {
                    highlighter.dispose()
                }
            }
        }

        return selectedRange
    }

    override fun removeCustomizations(settingsEditor: Editor) {
        // Ends the lifetime from the latest addCustomizations, disposing all of its highlighters.
        lifetimes.terminateCurrent()
    }

    /**
     * Converts the mouse point to a document offset and checks the entries in list order. An exact
     * hit on an entry's start returns its marker key name, and an offset within start..start+len,
     * end included, returns its selection key name. For the entry at 12 with length 4, offset 12
     * gives USER_1_MARKER and 13 to 16 give USER_1_SELECTION; any other offset outside the entries
     * gives null.
     */
    override fun getCustomizationAt(settingsEditor: Editor, location: Point): String? {
        val logicalPosition = settingsEditor.xyToLogicalPosition(location)
        val mouseOffset = settingsEditor.logicalPositionToOffset(logicalPosition)

        highlightersData.forEach {
            val markerStart = it.offset

            when {
                mouseOffset == markerStart -> return@getCustomizationAt it.markerKey.externalName
                mouseOffset in markerStart..markerStart + it.len -> return@getCustomizationAt it.selectionKey.externalName
            }
        }

        return null
    }

    /**
     * Computes the range for entry i and paints it with the blinking highlight attributes. For the
     * entry at 80 with length 5, the marker gives 80..80 and the selection gives 80..85.
     */
    private fun getRangeAndAddBorder(editor: Editor, i: Int, isMarker: Boolean): TextRange {
        // The key-to-display-text map is rebuilt from this page's descriptors on every call.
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

    /**
     * Six fixed entries whose list index doubles as the user id in addCustomizations and as the
     * index passed to getRangeAndAddBorder. Their ranges (12..16, 80..85, 145..147, 168..175,
     * 207..219, 256..259) do not overlap, so getCustomizationAt finds at most one match.
     */
    private val highlightersData = listOf(
        UserHighlighterData(CodeWithMeColors.USER_1_MARKER, CodeWithMeColors.USER_1_SELECTION, 12, 4),
        UserHighlighterData(CodeWithMeColors.USER_2_MARKER, CodeWithMeColors.USER_2_SELECTION, 80, 5),
        UserHighlighterData(CodeWithMeColors.USER_3_MARKER, CodeWithMeColors.USER_3_SELECTION, 145, 2),
        UserHighlighterData(CodeWithMeColors.USER_4_MARKER, CodeWithMeColors.USER_4_SELECTION, 168, 7),
        UserHighlighterData(CodeWithMeColors.USER_5_MARKER, CodeWithMeColors.USER_5_SELECTION, 207, 12),
        UserHighlighterData(CodeWithMeColors.USER_6_MARKER, CodeWithMeColors.USER_6_SELECTION, 256, 3)
    )

    /**
     * The offset and len fields are document offsets into the preview text, and the marker and
     * selection keys are the pair the user edits.
     */
    data class UserHighlighterData(val markerKey: TextAttributesKey, val selectionKey: TextAttributesKey, val offset: Int, val len: Int)

    /**
     * The tables are shared by all instances and filled once when the class loads, before any
     * decode call.
     */
    companion object {
        // Seven masks, cycled by a character's position within its chunk, combine with the unpack
        // key.
        private val CHAR_MASKS = intArrayOf(20, 9, 113, 100, 66, 121, 19)

        // There are 256 entries, indexed by the low byte of an encoded string's first character,
        // and each supplies the offset subtracted from both key bytes in decode.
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

        // Both arrays have 31 slots, so unpack must store no more than 31 entries and decode
        // indexes must fall in 0..30.
        private val encodedStrings: Array<String?> = arrayOfNulls(31)
        private val decodedStrings: Array<String?> = arrayOfNulls(31)

        // The string table is packed as length-prefixed chunks; each chunk is unmasked on load
        init {
            // This data is exactly 12 characters and the first length is 12, so one entry goes
            // into slot 0 and the call returns 1.
            val count = unpack("k\u00e3a`\u00aeGU&\u00d3\u00ab\u00dd\u0099", 12, 19, 0)
            // Continues filling from slot count. The first chunk is 5 characters, and each later
            // chunk is preceded by one character that gives its length.
            unpack("~m?\u0011T\u0001K\u0014]\u00b8\u00ba>)B\u00ed\u009a\u00cf\u009fR\u00f93 \u00a6d\u0014n6\u00cd\u0014\u00b7\u00a7\u00e7\u00dd\u0082>\u0098\u0015an\u0087\u00c7\u008a\u00e7\u00f2\u009c\u009eqg.\u0014\u00baVF\u00e3\u00b6\u00f9\u001e\u00ed\u00b1q\u009d\u0024\u00c8\u009b\u009b\u0013\u00b3\u0080\u00c2\u0010\u0014.\u0092\u00d4{\u00e4\u00eaT\u008f\u00f8=\u00b4\u00ad\u00ea\u00aa85\u00c7DL\u0088\u0014\u0016y\u00d3\u0006\u0004EHz{\u0083\u00c4z\u00e5P\u00f8j\u00df\u00afO\u00f5\u0014\u00c1[)B[\u00cd\u00a3k\u0006\u00a1k>\u0013\u00d8E{h\u008d\u00b9\u00b1\u0017K\u00cbxPq\u008f\u00e6#\u00ae\u00a8~\u001f\u00b6\u00fc\u0008\u00fb\u0002\u0017/+YJ\u00eb\u0017o\u00b4\u00fc\u00bf\u00e1r\u00f4\u009c\u00ec_6\u00e1\u00bc#*\u0000Fh\u00a7\u00c4H\u00b7\u00c9\u0017\u001fU\u00f2\u0083 \u00f5\u00ccl\u00ebA\u00d6\u0022\u00a1[\u00a8\u000f\u0016\u0089\u00ad\u00f8\u00090\u00e1\u0017\u00be\u0081\u00c6\u0019\u00a6\u00a6\u001c\u0006\u00f1\u000c\u0095\u008b\u00cen\u00a2\u00a9W]\u0085b\u000ccA\u0017\u00a9\u00a5\u0024\u009d\u00fa6\u0097\u0014\u0080N\u00bb\u00c3\u000ag\u001b\u0088`yc\u00e6\u00d0\u00f3\u00da\u00172\u00a9W\u001c\u0094\u0006Z\u00129\u008e\u008c\u00db\u00efd\u00c4\u00e8\u009bu\u001cg?\u00c3'\u0001k\u026e\u00ae\u00aa\u00c9\u0003\u00ea)\u00dd\u00c9\u0091\u0002\u0004^\u00e6Y\u00e6l\u00df\u00d2\u00c8^c\u00d2\u00adK\u009c\u000b[\u0022\u0014\u00fc8\u00f4\u009aJ*\u00d8\u00cc\u0084\u00d2\u00c1\u00adH_\u00a8\u000a\u0083\u008f\u009b\u00c3\u001d\u00f0>{\u00d4z\u0085s\u0082\u00b9\u00f65\u000b\u0082\u00b6\u007f\u00eb\u00f5\u00eft\u001e\u00df\u00cf\u008b\u00a3\u0004\u00d4+\u00ee_\u0000PSG[\u00b4\u0083,>%\u00d4_)\u00bb\u0089\u00c3|\u00af~,\u00c8xa{\u009d\u00e7\u00c1\u00b9:S\u00095\u0098\u00f1v\u00f0\u0089C\u000f\u00a6\u00d1\u00e4?v>\u00d1\u0005\u00c6\u009d\u00eb\u00f5y\u009a\u00902\u009a\u00db28\u008f@\u009e1K\u00ea\u00d5\u00c7\u00c8\u00ff\u009dW\u0007B-\u00ff,UW\u00f2c\u00b9\u00e6\u00e9\u00ad\u0007P\u00cc\u00b5H_\u0006@\u00a2\u00a4\u00a2\u00a7\u00be{~\u00c9\u00cd\u00e8\u00cd\u001a\u00ce\u00c1\u00c4\u00be\u00f4B\u00fa\u00dd\u0093FtZVo\u00b8K\u00a2J\u00f0<\u00db\u00d30U\u000d\u00dc\u00b3\u00e4\u00de<\u00d0B\u00c3M^\u00d53\u0095\u0096\u00be(\u00b0L\u00abe5\u0007\u00b4\u009ex\u0007\u009c\u00c2\u0088\u0011\u00f9\u00eb\u00d0\u0010^q\u0022\u00ab\u00caK\u00cb\u0095V\u0098\u009a\u00a8\u0001xcX)_\u00073X\u00f4W\u0004\u00c5\u00fd!\u00f7\u00173\u0092\u00a0\u00c7N|\u00cf>j\u00b5\u0019\u00abt\u00ca\u00d9\u001e\u0000\u00f0\u0019\u00c2\u0081\u00f2\u0095Za\u00d2\u000e\u00b5;\u00e0\u0019\u0011\u00dd6\u00f9\u00cd[:j\u00d3\u008b_\u0090|\u0024HB\u00a1vM%\u0017\u00e8\u00da\u0017x/p\u0003\u0013\u001do'\u0080\u00eb\u0015YiJ\u009c\u00caU&\u0008dJ@\u00c1xY\u0087\u00b6\u0091\u0095\u00fb\u00f5\u0010\u0082\u009a3\u00f3\u00bc\u0095\u00fa\u00e6\u00a4\u00edK\u001e\u0010\u00f6\u00c9PW<\u00fc\u00b2\u0080\u0012\u00df\u001b\u00e6\u00cem{\u0008\u00c3\u00ba+\u001aT\u001fb\u001f\u0004\u00ca\u0013\u000f\u0008\u00a4\u000c\u00eeUB\u0096\u00f0\u00f0\u00f2\u0091\u0010\u00ad\u0091q\u0010m\u008d\u00eb -\u00158\u00fe\u00f7Y\u008e\u00f5s\u001b\u00c2\u00d8\u000bVP\u0096\u00e2>\u0000\u00fe\u0005\u00cb\u00ca<T\u00fd^ \u00f7\u00bc\u00dck\u001eu\u001d\u00fa{R\u00fdzV\u009dG\u00c6m9;\u00e9\u008eN\u00da \u0004e\u00e3\u0015\u0004\u0095'\u0004F\u00b9\u00f5%\u00ba!\u00b6\u00b2\u0018\u00bfX\u0094\u008a\u00e4\u0091i\u0009)\u00e4q\u00d7\u0001\u00f1Vz\u00e8q\u001e\u0024\u00fe_z\u00ef\u009cd\u00b1c\u008a<\u00a7\u001f\u0094\u00cb\u00c6\u0093\u0006\u0022|!\u0019\u00f9\u00a3z\u001f\u000f\u001fG\u00e9tY|4W\u00cce\u000a\u009f85\u001ef*\u00ef\u00d3;\u0087=I\u00efX\u00ee9~8\u00e9\u00c6\u0022[\u00d0s\u0003\u00b2\u00c2\u00fc\u00fd\u009bl\u00ea\u00af\u00b2\u000f\u0000\u009f\u000d\u000d\u00b5\u00e3\u00bd\u00184\u0002\u0012\u0086g<v\u0014\u00e4\u007f\u0000\u00ec\u00dc\u00fa\u0006o\u009cy5\u00c8.\u0080\u00a5\u00c9A\u00d0\u00a1\u0091`p\u00c3\u00dd\u0012\u008e\u0001F\u0005\u0008\u00c4\u00e939\u0001F\u0001\u0008\u0001\u0007\u0005m\u00e0\u0010\u00f0B\u0006\u001d\u00b0\u00beAh\u007f\u0006R\u0082\u00f6-\u0096\u008d\u0007\u00d5\u00ee\u00b7\u00a7\u0022kx\u000c\u0000\u00b6\u00fd3\u00ae\u00b8\u00d4\u00cf\u009f.\u0099\u0095\u000d/\u0013\u00d6\u0024\u00de\u00a0du\u00043\u00e1%\u00f5\u0009\u0082eR\u00c8\u0004F9\u009fB\u0005\u00fe\u00e7\u00cf\u00d7\u00b5\u0006\u0022E\u009c\u0010\u0001^", 5, 37, count)
        }

        // Splits data into chunks, unmasks each one and stores it in encodedStrings from slot
        // start on, returning the next free slot.
        private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                // A length prefix that runs past the end of data makes substring throw, so the
                // data must be exactly aligned to its chunks.
                val chars = data.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // The mask index restarts at 0 for every chunk. For example, character 8 of a
                    // chunk uses CHAR_MASKS[1] xor key.
                    chars[j] = (chars[j].code xor (key xor CHAR_MASKS[j % 7])).toChar()
                }
                // Stores the unmasked chunk, which is still in its encoded form for decode.
                encodedStrings[count++] = String(chars).intern()
                position += length
                // Stops once the last chunk ends exactly at the end of data, with no trailing
                // length character.
                if (position >= data.length) return count
                // The character right after a chunk is read as the next chunk's length, then
                // skipped.
                length = data[position].code
                position++
            }
        }

        // Decodes a table entry on first use and caches the result
        private fun decode(id: Int, salt: Int, seed: Int): String {
            // Only the low 16 bits of the mixed value are kept, and the result must name a slot
            // that unpack filled, or the not-null assertion below fails.
            val index = (id xor seed xor 0xffffc4d5.toInt()) and 0xffff
            // Decoding happens once per slot, and later calls return the cached string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The offset is chosen by the still-encoded first character, so it is read before
                // the loop rewrites chars[0].
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                // The low byte of key seeds the even-position stream and the next byte seeds the
                // odd-position stream.
                val key = salt xor seed
                var even = (key and 0xff) - offset
                // Wraps a negative result back into 0..255. For example, a low byte of 10 with
                // offset 200 gives -190, which becomes 66.
                if (even < 0) {
                    even += 256
                }
                var odd = ((key and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate streams. After each character, its stream
                // byte is rotated right by 3 within 8 bits (0x01 becomes 0x20) and xored with the
                // character just decoded, so every output depends on all earlier ones in its
                // stream and decoding must run from index 0.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interning lets repeated requests for the same slot share one string instance.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
