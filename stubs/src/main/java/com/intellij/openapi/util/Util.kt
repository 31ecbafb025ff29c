// Stands in for the host platform: small utilities of com.intellij.openapi.util.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe

object SystemInfo {
  @JvmField val isLinux: Boolean = System.getProperty("os.name").startsWith("Linux")
}

data class TextRange(val startOffset: Int, val endOffset: Int)
