package com.jetbrains.rd.platform.codeWithMe.control.following

/** Marks tool windows that open while following as opened automatically, not by the local user. */
object CodeWithMeToolWindowCookie {
  @Volatile
  var isAutoOpening = false
    private set

  fun autoOpen(action: () -> Unit) {
    isAutoOpening = true
    try {
      action()
    } finally {
      isAutoOpening = false
    }
  }
}
