/*
 * Formats a char's code as zero-padded lowercase hex, e.g. 42 gives 0x002a.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

object TurnMessageUtil {
  fun toHex(value: Char): String = String.format("0x%04x", value.code)
}
