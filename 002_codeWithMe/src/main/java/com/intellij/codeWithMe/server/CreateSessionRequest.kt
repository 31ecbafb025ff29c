/*
 * Immutable parameters for creating a session, describing the host build, fingerprint, platform,
 * project, user, relay choice, endpoints and enabled features.
 */
package com.intellij.codeWithMe.server

/**
 * Session ID, update token, endpoints, feature set and logging flag are nullable, so they may be
 * left null; data-class equality compares every field.
 */
data class CreateSessionRequest(
  val hostBuildNumber: String,
  val hostFingerprint: String,
  val hostPlatform : ClientPlatform,
  val sessionId: String?,
  val sessionUpdateToken: String?,
  val hostProjectName: String,
  val hostUserMoniker: String,
  val hostUseRelay : Boolean,
  val hostDirectTcpEndpoints : List<String>?,
  val hostPeer2PeerQuicEndpoint: String?,
  val enabledHostFeatures: Set<CodeWithMeFeature>?,
  val eventsLogging: Boolean?
)
