/*
 * Shows a small undecorated window at the bottom right of the screen, owned by the project's frame
 * when there is a project, with a bold title, the message and Decline and Accept buttons. Both
 * buttons and the end of the lifetime complete the one shared future, and any completion disposes
 * the window on the event thread.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Toolkit
import java.util.concurrent.CompletableFuture
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * The balloon that asks the host to accept or decline a guest's request: its buttons complete [accepted] on behalf of
 * the requesting client; it goes when the request is answered and ends unanswered (false) with the lifetime.
 */
internal object AccessNotification {
  fun showBalloon(message: String, clientId: ClientId, accepted: CompletableFuture<Boolean?>, project: Project?, lifetime: Lifetime) {
    val balloon = JWindow(project?.let { WindowManager.getInstance().getFrame(it) })
    // Completes under the requester's client id; a CompletableFuture keeps only its first value,
    // so later clicks or the lifetime's end change nothing.
    fun answer(value: Boolean) = ClientId.withClientId(clientId) { accepted.complete(value) }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton(CodeWithMePlatformBundle.message("access.notification.decline")).apply { addActionListener { answer(false) } })
      add(JButton(CodeWithMePlatformBundle.message("access.notification.accept")).apply { addActionListener { answer(true) } })
    }
    balloon.contentPane = JPanel(BorderLayout(0, 6)).apply {
      border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY), BorderFactory.createEmptyBorder(8, 8, 8, 8))
      add(JLabel("<html><b>${CodeWithMePlatformBundle.message("access.notification.title")}</b><br>$message</html>"), BorderLayout.CENTER)
      add(buttons, BorderLayout.SOUTH)
    }
    balloon.pack()
    val screen = Toolkit.getDefaultToolkit().screenSize
    // Places it 16 px from the right and 48 px from the bottom of the whole screen: a 300x100
    // window on a 1920x1080 screen lands at (1604, 932).
    balloon.setLocation(screen.width - balloon.width - 16, screen.height - balloon.height - 48)
    accepted.whenComplete { _, _ -> SwingUtilities.invokeLater { balloon.dispose() } }
    lifetime.onTermination { answer(false) }
    balloon.isVisible = true
  }
}
