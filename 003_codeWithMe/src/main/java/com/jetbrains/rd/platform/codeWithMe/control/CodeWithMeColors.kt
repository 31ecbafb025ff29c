/*
 * Holds six fixed colours. For each user number from 1 to 6 it derives one text-attributes key for
 * the caret marker, carrying the colour itself, and one for the selection, carrying a copy at
 * alpha 60 of 255. markerColor instead picks a colour with floorMod, which keeps the index in 0 to
 * 5 for any id, negative ones included: 7 gives index 1 and -1 gives index 5.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

/** The colours of the session's users: each user's caret marker and selection. */
object CodeWithMeColors {
  private val colors = listOf(Color(0x35, 0x74, 0xF0), Color(0xE0, 0x7B, 0x00), Color(0x3F, 0xA3, 0x4D), Color(0xC9, 0x4F, 0x4F),
                              Color(0x95, 0x5A, 0xE0), Color(0x21, 0x9E, 0xA6))

  /**
   * The user number is 1-based and must be 1 to 6, since it indexes colors at user - 1.
   */
  private fun marker(user: Int) = TextAttributesKey.createTextAttributesKey("CWM_USER_${user}_MARKER",
                                                                             TextAttributes(colors[user - 1], null, null, null))

  private fun selection(user: Int) = TextAttributesKey.createTextAttributesKey(
    "CWM_USER_${user}_SELECTION", TextAttributes(null, Color(colors[user - 1].red, colors[user - 1].green, colors[user - 1].blue, 60), null, null))

  val USER_1_MARKER = marker(1)
  val USER_2_MARKER = marker(2)
  val USER_3_MARKER = marker(3)
  val USER_4_MARKER = marker(4)
  val USER_5_MARKER = marker(5)
  val USER_6_MARKER = marker(6)
  val USER_1_SELECTION = selection(1)
  val USER_2_SELECTION = selection(2)
  val USER_3_SELECTION = selection(3)
  val USER_4_SELECTION = selection(4)
  val USER_5_SELECTION = selection(5)
  val USER_6_SELECTION = selection(6)

  /** The marker colour of the user with this number in the session. */
  fun markerColor(userId: Int): Color = colors[Math.floorMod(userId, colors.size)]
}
