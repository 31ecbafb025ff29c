/*
 * Immutable record of a client disconnect: its transport, connection time in milliseconds, reason
 * text and client ID.
 */
package com.intellij.codeWithMe.server

data class ClientDisconnectedRequest(
  val transport: CodeWithMeTransport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String
)
