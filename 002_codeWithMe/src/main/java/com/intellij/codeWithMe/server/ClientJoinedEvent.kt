/*
 * Describes a joining client through its nullable QUIC and direct TCP endpoints and user moniker.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON properties are skipped instead of failing Jackson deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientJoinedEvent(
  val clientPeer2PeerQuicEndpoint: String?,
  val clientDirectTcpEndpoints : List<String>?,
  val clientUserMoniker: String?
)
