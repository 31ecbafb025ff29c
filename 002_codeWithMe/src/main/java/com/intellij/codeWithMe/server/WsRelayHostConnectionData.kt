package com.intellij.codeWithMe.server

import java.net.URI

/**
 * @property controlChannelEndpoint - control channel endpoint
 * @property acceptChannelEndpointPrefix - data channel endpoint prefix
 */
data class WsRelayHostConnectionData(
  val controlChannelEndpoint: URI,
  val acceptChannelEndpointPrefix: URI,
  val httpHeaders: Map<String, String>
)
