package com.jetbrains.rd.platform.codeWithMe.network.turn.attribute

/** The ERROR-CODE attribute of an error answer. */
data class ErrorDetails(val errorCode: Char, val errorNumber: Byte, val errorClass: Byte, val reasonPhrase: String?)
