package com.intellij.codeWithMe.server

/**
 * Session features that the host and the lobby turn on: the WebSocket relay, the Jitsi room and events logging.
 */
enum class CodeWithMeFeature {
  WS_RELAY,
  JITSI,
  EVENTS_LOGGING
}
