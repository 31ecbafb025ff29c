/*
 * Immutable value pairing a CodeWithMeTransport with the connecting client's ID string.
 */
package com.intellij.codeWithMe.server

data class ClientConnectedRequest(
  val transport: CodeWithMeTransport,
  val connectionClientId: String
)
