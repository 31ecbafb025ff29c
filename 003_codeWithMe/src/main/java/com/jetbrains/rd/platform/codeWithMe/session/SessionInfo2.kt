/*
 * Holds one session's name, address, creation date, port, secure flag and version, and writes them
 * to a DataOutput in a fixed order.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import java.io.DataOutput
import java.util.Date

data class SessionInfo2(
  val name: String,
  val address: String,
  val createdAt: Date?,
  val port: Int,
  val secure: Boolean,
  val version: Int
) {
  companion object

  fun writeTo(out: DataOutput) {
    out.writeInt(version)
    out.writeUTF(name)
    out.writeUTF(address)
    // SessionInfoFactory.dateToInt encodes the nullable date as an int.
    out.writeInt(SessionInfoFactory.dateToInt(createdAt))
    out.writeInt(port)
    out.writeBoolean(secure)
  }
}
