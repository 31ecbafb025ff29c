/*
 * Describes the asking client by its build number and platform.
 */
package com.intellij.codeWithMe.server

data class SessionInfoRequest(val clientBuildNumber: String, val clientPlatform: ClientPlatform)
