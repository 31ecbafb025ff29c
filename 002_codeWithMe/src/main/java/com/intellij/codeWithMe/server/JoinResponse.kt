/*
 * Holds a join reply: host details, where to fetch a compatible client and JRE, and the endpoints
 * and features to connect with.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are skipped, so extra fields in a reply do not fail parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class JoinResponse(
  val sessionId: String,
  val hostBuildNumber: String,
  val hostProjectName: String?,
  val hostUserMoniker: String?,
  val compatibleClientUrl: String,
  val compatibleClientName: String,
  val compatibleJreUrl: String,
  val compatibleJreName: String,
  val wsRelay: WsRelayClientConnectionData?,
  val hostDirectTcpEndpoints: List<String>,
  val hostPeer2PeerQuicEndpoint: String?,
  val hostFeaturesToEnable: Set<CodeWithMeFeature>,
  val jitsiRoomUrl: String?
)
