package com.jetbrains.rd.platform.codeWithMe.session

import java.util.Date

object SessionInfoFactory {
  /** A session record's date: whole seconds since the epoch, 0 for none. */
  fun dateToInt(date: Date?): Int = if (date == null) 0 else (date.time / 1000).toInt()
}
