/*
 * An editor tab action that shows nothing when every user fits in the tab's circles, and otherwise
 * shows a circle icon with the overflow count and text listing up to fifteen user names. All work
 * happens in update; actionPerformed does nothing. The text pieces placed around and after the
 * names come from decodeString. decodeString rebuilds each piece from stringTable, which the
 * companion's init fills once, and keeps every result in decodedCache.
 */
package com.jetbrains.rd.platform.codeWithMe.tabection

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabBaseAction
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.control.icons.CircleFactories
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeUsersGroup

internal class CWMSeveralUsersAction(private val maxCirclesCount: Int, provider: EditorTabDataProvider<RdUserModel>) : EditorTabBaseAction<RdUserModel>(provider) {
  private val maxBeforeCounter = 9
  private val maxTooltipCount = 15

  override fun actionPerformed(e: AnActionEvent) = Unit

  override fun update(e: AnActionEvent) {
    val key = 31538391896146L.toInt()
    val users = getList(e)
    val presentation = e.presentation

    // With maxCirclesCount 3, a tab with three users is hidden, while five users make number 2
    // below.
    if (users.isEmpty() || users.size <= maxCirclesCount) {
      presentation.isEnabledAndVisible = false
      super.update(e)
      return
    }

    val number = users.size - maxCirclesCount
    val icon = CircleFactories.createMoreUsersIcon(number)

    // Each of the first maxTooltipCount users, in list order, has its name wrapped between the
    // same two decoded fragments.
    val tooltip = buildString {
      users.filterIndexed { index, _ -> index < maxTooltipCount }.map { CodeWithMeUsersGroup.getName(it, null, true) }.forEach {
        append(decodeString(447079770 - 26992, -447079770 + 44323, key)); append(it); append(decodeString(447079770 - 26993, 447079770 - 29196, key))
      }
      // Only when more than fifteen users exist is one div added, carrying the leftover count, so
      // 20 users give 5.
      val remainingUsersAddon = if (users.size > maxTooltipCount) HtmlBuilder().append(HtmlChunk.div().addText(
        CodeWithMePlatformBundle.message(decodeString(447079770 - 26994, -447079770 + 30152, key), users.size - maxTooltipCount))).toString() else ""
      append(remainingUsersAddon)
    }
    presentation.icon = icon
    // The name list sits between two more decoded fragments, and presentation.text receives the
    // whole result.
    presentation.text = decodeString(447079770 - 26989, 447079770 - 44310, key) + tooltip + decodeString(447079770 - 26990, -447079770 + 58184, key)
    presentation.isEnabledAndVisible = true

    // super.update runs on both paths, after this method has set the presentation.
    super.update(e)
  }

  companion object {
    /**
     * Nine slots, filled in order across both blocks by init, and read by decodeString by index.
     */
    private val stringTable = arrayOfNulls<String>(9)

    // Unpacks two blocks of length-prefixed chunks, each chunk XOR-ed with the block key and a 7-value cycle
    init {
      val chunkKeys = intArrayOf(14, 56, 64, 16, 83, 72, 13)
      var count = 0
      // Each triple holds the packed data, the first chunk's length (which has no prefix char) and
      // the block key, and count keeps running from one block to the next.
      for ((data, firstLength, blockKey) in listOf(Triple("\u00054K\u000e|K .\u0006p\u000ecp-\u0005I\u001b\u0008\u0098R\u0006Q\u000f\u0006'w\u00a6\u0012Z\u0006\u00d3\u0009\u0099\u00b1v \u00b1o\u00ed\u00ab?r\u00e2!\u001d\u00a6", 14, 89), Triple("-\u001cE\u000dpo?\u00014\u0006zN#\u00f4\u008b\u0008\u0007Fl\u00b8\u0006f>w", 7, 75))) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          val chars = data.substring(index, index + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (blockKey xor chunkKeys[j % 7])).toChar()
          }
          stringTable[count++] = chars.concatToString().intern()
          index += length
          if (index >= data.length) break
          // The loop's index++ then steps past this length char, so the next chunk starts right
          // after it.
          length = data[index].code
        }
      }
    }

    /**
     * Holds results under the same index as stringTable, so each entry is decoded at most once.
     */
    private val decodedCache = arrayOfNulls<String?>(9)

    private val decodeTable: IntArray =
      intArrayOf(+199, +191, +217, +125, +49, +3, +226, +193, +80, +206, +69, +82, +155, +190, +151, +244, +109, +228, +248, +186, +153, +162, +216, +237, +172, +229, +29, +133, +21, +56, +121, +117, +123, +57, +8, +13, +76, +218, +146, +53, +17, +20, +169, +209, +182, +254, +31, +243, +223, +141, +106, +4, +0, +84, +104, +245, +247, +98, +94, +177, +73, +40, +64, +19, +14, +18, +85, +42, +183, +35, +212, +238, +246, +77, +83, +171, +30, +103, +62, +173, +143, +41, +24, +61, +120, +105, +178, +156, +92, +227, +137, +192, +197, +211, +114, +111, +180, +132, +59, +50, +157, +204, +78, +110, +7, +26, +118, +1, +202, +74, +70, +65, +154, +145, +148, +27, +75, +97, +68, +113, +253, +99, +51, +222, +39, +161, +93, +220, +71, +23, +16, +168, +124, +89, +45, +207, +252, +2, +88, +239, +79, +158, +11, +102, +167, +240, +138, +170, +174, +194, +37, +52, +166, +72, +112, +198, +185, +234, +131, +232, +140, +201, +221, +152, +200, +214, +215, +95, +101, +60, +54, +144, +236, +233, +189, +179, +219, +210, +160, +91, +128, +48, +25, +58, +107, +150, +224, +6, +135, +184, +46, +116, +87, +115, +34, +208, +164, +9, +126, +43, +81, +231, +130, +230, +119, +241, +96, +28, +249, +195, +181, +66, +176, +251, +33, +47, +15, +5, +32, +203, +90, +134, +10, +163, +149, +38, +100, +44, +63, +159, +55, +139, +187, +108, +235, +36, +136, +127, +196, +213, +175, +22, +225, +129, +142, +12, +67, +86, +147, +122, +205, +188, +255, +165, +250, +242)

    private fun decodeString(start: Int, key1: Int, key2: Int): String {
      // The result selects the slot in both tables and must fall in 0..8, or the array access
      // throws.
      val encodedValue = (start xor key2 xor 0x2bb9).toChar()

      decodedCache[encodedValue.code]?.let { return it }

      // The first stored char's low byte picks a shift from decodeTable, and both keys below are
      // reduced by that shift.
      val shift = decodeTable[stringTable[encodedValue.code]!![0].code and 0xff]
      // The low byte of key1 xor key2 seeds the even positions and the next byte seeds the odd
      // positions, each wrapped back into 0..255.
      var evenKey = ((key1 xor key2) and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = (((key1 xor key2) and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      val strValue = stringTable[encodedValue.code]!!.mapIndexed { i, char ->
        when (i % 2) {
          // After each char its key is rotated right by 3 within eight bits and xor-ed with the
          // decoded char, so chars must be decoded in order from the start.
          0 -> char.code.xor(evenKey).toChar().also { evenKey = (evenKey ushr 3 or (evenKey shl 5)).xor(it.code) and 0xff }
          else -> char.code.xor(oddKey).toChar().also { oddKey = (oddKey ushr 3 or (oddKey shl 5)).xor(it.code) and 0xff }
        }
      }.toCharArray().concatToString()
      return strValue.intern().also { decodedCache[encodedValue.code] = it }
    }
  }
}
