/*
 * Immutable session data: the host build, the URL and name of a compatible client and of a JRE,
 * and the host features to enable.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SessionInfoResponse(val hostBuildNumber: String,
                               val compatibleClientUrl: String,
                               val compatibleClientName: String,
                               val compatibleJreUrl: String,
                               val compatibleJreName: String,
                               val hostFeaturesToEnable: Set<CodeWithMeFeature>)
