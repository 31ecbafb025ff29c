/*
 * Drives the strict-access confirmation flows through real Swing windows. A request starts on the
 * event thread, then the test thread finds the window that shows, clicks its controls on the event
 * thread and checks the future that carries the answer. The future records which client id was
 * current when it was completed, so the tests can check on whose behalf the answer was given.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.SwingUtilities

class StrictAccessTest {
  private val project = Project("strict")
  private val guest = ClientId("guest-7")
  /**
   * Volatile because it is written by whichever thread completes the future and read by the test
   * thread.
   */
  @Volatile private var answeredAs: ClientId? = null
  /**
   * Captures ClientId.current at the moment complete is called, then delegates to the normal
   * completion.
   */
  private val accepted = object : CompletableFuture<Boolean?>() {
    override fun complete(value: Boolean?): Boolean {
      answeredAs = ClientId.current
      return super.complete(value)
    }
  }
  private val lifetime = LifetimeDefinition()

  /**
   * Runs the block on the event thread and returns its result on the caller's thread; it must not
   * be called from the event thread itself, because invokeAndWait refuses that.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // runCatching keeps the block's exception, so it is rethrown with its own type rather than
    // wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  /**
   * Polls up to 100 times, 100 ms apart (about ten seconds), for the first window that is showing,
   * reading the window list on the event thread.
   */
  private fun shownWindow(): Window {
    repeat(100) {
      onEdt { Window.getWindows().firstOrNull { it.isShowing } }?.let { return it }
      Thread.sleep(100)
    }
    error("no window shows")
  }

  /**
   * Lists every descendant component, depth first, with each component placed before its children.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }
  /**
   * JCheckBox is also an AbstractButton, so it is excluded here.
   */
  private fun Window.button(text: String) = all().filterIsInstance<AbstractButton>().first { it.text == text && it !is JCheckBox }
  /**
   * single fails if the window has no checkbox or more than one.
   */
  private fun Window.checkbox() = all().filterIsInstance<JCheckBox>().single()

  private fun request() {
    // Posted without waiting, so the test thread can go on to look for the window that the request
    // shows.
    SwingUtilities.invokeLater {
      // Sets a non-local client id first, so the test can check that the dialog ran as the local
      // client and that this id is back afterwards.
      ClientId.cachedService!!.clientIdValue = "previous"
      StrictAccessNotificationRunnable("Eve asks for access", "Eve", guest, accepted, project, lifetime).run()
    }
  }

  @Test
  fun `accepting with the box checked completes true on behalf of the guest while the dialog ran as the local client`() {
    request()
    val dialog = shownWindow()
    // While the dialog shows, the current client on the event thread is the local one.
    assertEquals(ClientId.localId, onEdt { ClientId.current })
    val accept = dialog.button("Accept")
    // Accept stays disabled until the checkbox is checked.
    assertFalse(onEdt { accept.isEnabled })
    onEdt { dialog.checkbox().doClick() }
    assertTrue(onEdt { accept.isEnabled })
    onEdt { accept.doClick() }
    assertEquals(true, accepted.get(5, TimeUnit.SECONDS))
    // The future was completed while the guest was the current client.
    assertEquals(guest, answeredAs)
    // Once the request ends, the id set before it is restored.
    assertEquals(ClientId("previous"), onEdt { ClientId.current })
  }

  @Test
  fun `declining completes false`() {
    request()
    val dialog = shownWindow()
    // Both clicks run in one event-thread call, with the box checked first as in the accepting
    // case.
    onEdt { dialog.checkbox().doClick(); dialog.button("Decline").doClick() }
    assertEquals(false, accepted.get(5, TimeUnit.SECONDS))
  }

  @Test
  fun `a box checked from the start leaves the last option enabled until it is cleared`() = onEdt {
    // The box starts checked, so Accept, the last option, starts enabled.
    val dialog = ConfirmationWithCheckboxDialog("Eve asks", "Access", arrayOf("Decline", "Accept"), "trust", true, 1, 0, null, null).window
    assertTrue(dialog.button("Accept").isEnabled)
    dialog.checkbox().doClick()
    assertFalse(dialog.button("Accept").isEnabled)
  }

  @Test
  fun `the balloon's actions complete the request, and it ends unanswered with its lifetime`() {
    onEdt { AccessNotification.showBalloon("Eve asks for access", guest, accepted, project, lifetime) }
    val balloon = shownWindow()
    onEdt { balloon.button("Accept").doClick() }
    assertEquals(true, accepted.get(5, TimeUnit.SECONDS))
    // A second balloon, which nobody answers.
    val unanswered = CompletableFuture<Boolean?>()
    onEdt { AccessNotification.showBalloon("again", guest, unanswered, project, lifetime) }
    // Ending the lifetime completes the unanswered future with false.
    lifetime.terminate()
    assertEquals(false, unanswered.get(5, TimeUnit.SECONDS))
  }
}
