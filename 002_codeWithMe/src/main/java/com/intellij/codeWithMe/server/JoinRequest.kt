/*
 * Describes a joining client; its endpoints and user moniker are optional and may be null.
 */
package com.intellij.codeWithMe.server

internal data class JoinRequest(
  val clientBuildNumber: String,
  val clientPlatform: ClientPlatform,
  val clientPeer2PeerQuicEndpoint: String?,
  val clientDirectTcpEndpoints: List<String>?,
  val clientUserMoniker: String?
)
