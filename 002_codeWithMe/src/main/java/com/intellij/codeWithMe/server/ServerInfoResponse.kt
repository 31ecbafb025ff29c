package com.intellij.codeWithMe.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Exchange format
@JsonIgnoreProperties(ignoreUnknown = true)
data class ServerInfoResponse(val enabledFeatures: Set<CodeWithMeFeature>, val lobbyServerBuildNumber: String)
