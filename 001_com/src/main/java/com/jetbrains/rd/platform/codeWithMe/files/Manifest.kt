package com.jetbrains.rd.platform.codeWithMe.files

import java.util.Date

/** How file records encode their dates: whole seconds since the epoch, 0 for none. */
class Manifest {
  fun encodeDate(date: Date?): Int = if (date == null) 0 else (date.time / 1000).toInt()

  companion object {
    val DEFAULT = Manifest()
  }
}
