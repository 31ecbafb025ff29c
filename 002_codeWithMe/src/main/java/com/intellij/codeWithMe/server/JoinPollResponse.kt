/*
 * Wraps a list of client-joined events read from JSON, ignoring unknown fields.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class JoinPollResponse(val events: List<ClientJoinedEvent>)
