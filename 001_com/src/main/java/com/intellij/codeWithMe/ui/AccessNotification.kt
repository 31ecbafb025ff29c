package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

/** The balloon that asks the host to accept or decline a guest's request. */
internal object AccessNotification {
  fun showBalloon(message: String, clientId: ClientId, accepted: CompletableFuture<Boolean?>, project: Project?, lifetime: Lifetime): Unit =
    throw NotImplementedError("001_com: strict-access confirmation works")
}
