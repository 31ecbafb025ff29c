package com.intellij.codeWithMe.server

/**
 * The ways a guest reaches the host: the host's direct TCP endpoints, its peer-to-peer QUIC endpoint,
 * or the lobby's WebSocket relay.
 */
enum class CodeWithMeTransport {
  DIRECT_TCP,
  PEER2PEER_QUIC,
  WS_RELAY
}
