package com.jetbrains.codeWithMe.model

/** A user of the session, host or guest, known by the client id of its connection. */
data class RdUserModel(val clientIdValue: String, val name: String)

/** A STUN or TURN server that the lobby hands out, with the credentials of a TURN server. */
data class IceServer(val url: String, val username: String? = null, val credential: String? = null)
