package com.jetbrains.rd.platform.codeWithMe.protocol

/** The state of a connection; FAULTED, DECLINED and CLOSED are terminal. */
sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object FAULTED : ConnectionState()
  object DECLINED : ConnectionState()
  object CLOSED : ConnectionState()

  override fun toString(): String = javaClass.simpleName
}
