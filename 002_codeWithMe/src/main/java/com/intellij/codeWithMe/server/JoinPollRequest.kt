/*
 * Pairs a host fingerprint with an optional session update token.
 */
package com.intellij.codeWithMe.server

internal data class JoinPollRequest(val hostFingerprint: String, val sessionUpdateToken: String?)
