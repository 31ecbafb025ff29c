/*
 * Looks up user-visible strings in the messages.CodeWithMePlatformBundle resource bundle, which
 * loads lazily on first use, and fills placeholders such as {0} through MessageFormat.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMePlatformBundle {
  private const val BUNDLE = "messages.CodeWithMePlatformBundle"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
