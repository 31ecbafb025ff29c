/*
 * Carries the reply to session creation, mapped from JSON by Jackson; nullable fields may be
 * absent.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.net.URI

/**
 * Extra JSON fields are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class CreateSessionResponse(
  val sessionId: String,
  val sessionUpdateToken: String?,
  val joinUrl: URI,
  val listenForClientConnectionEndpoint: URI,
  val wsRelay: WsRelayHostConnectionData?,
  val hostFeaturesToEnable: Set<CodeWithMeFeature>,
  val jitsiRoomUrl: String?,
)
