package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.ErrorDetails

/** A TURN request failed; [details] holds the server's error answer when there was one. */
class TurnError(message: String, val details: ErrorDetails? = null) : Exception(message)
