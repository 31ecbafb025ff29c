package com.jetbrains.codeWithMe.config

/** A STUN or TURN server of the settings, with the credentials of a TURN server. */
data class IceServerConfig(val url: String, val username: String? = null, val credential: String? = null)
