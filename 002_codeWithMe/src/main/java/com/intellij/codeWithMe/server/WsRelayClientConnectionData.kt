/*
 * Immutable pairing of a relay client join URI with HTTP headers.
 */
package com.intellij.codeWithMe.server

import java.net.URI

data class WsRelayClientConnectionData(
  val clientJoinEndpoint: URI,
  val httpHeaders: Map<String, String>
)
