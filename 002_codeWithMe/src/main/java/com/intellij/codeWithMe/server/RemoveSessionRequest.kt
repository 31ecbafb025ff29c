/*
 * Names a host by fingerprint for session removal; the update token may be null.
 */
package com.intellij.codeWithMe.server

data class RemoveSessionRequest(val hostFingerprint: String, val sessionUpdateToken: String?)
