/*
 * Checks the transition rules of ConnectionStateProperty. Subscribers receive the current value,
 * then each change. A repeated terminal value, or CLOSED after FAULTED or DECLINED, is dropped
 * silently. Moving back to NOT_CONNECTED, or from one terminal state to another, throws
 * IllegalStateException. setIfNotTerminal skips any change once a terminal state is reached.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.CLOSED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.CONNECTED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.DECLINED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.FAULTED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState.NOT_CONNECTED
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionStateProperty
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionStatePropertyTest {
  /**
   * Builds a property and sets each state in order, so a forbidden step throws from inside this
   * call.
   */
  private fun property(vararg path: ConnectionState) = ConnectionStateProperty().apply { path.forEach { value = it } }

  @Test
  fun `a subscriber sees the current state, then each change, and a repeated terminal value is ignored`() {
    val property = ConnectionStateProperty()
    val seen = mutableListOf<ConnectionState>()
    // advise delivers NOT_CONNECTED at once, before any value is set.
    property.advise(LifetimeDefinition()) { seen += it }
    property.value = CONNECTED
    property.value = FAULTED
    // The repeated FAULTED is not delivered to the subscriber.
    property.value = FAULTED
    // CLOSED after FAULTED is dropped without throwing, so FAULTED stays.
    property.value = CLOSED
    assertEquals(listOf(NOT_CONNECTED, CONNECTED, FAULTED), seen)
    assertEquals(FAULTED, property.value)
  }

  @Test
  fun `moves back to NOT_CONNECTED or out of a terminal state fail`() {
    assertThrows<IllegalStateException> { property(CONNECTED, NOT_CONNECTED) }
    assertThrows<IllegalStateException> { property(FAULTED, CONNECTED) }
    assertThrows<IllegalStateException> { property(FAULTED, DECLINED) }
    assertThrows<IllegalStateException> { property(DECLINED, FAULTED) }
    assertThrows<IllegalStateException> { property(CLOSED, DECLINED) }
    // CLOSED after DECLINED is also dropped rather than thrown, so the value stays DECLINED.
    assertEquals(DECLINED, property(DECLINED, CLOSED).value)
  }

  @Test
  fun `setIfNotTerminal moves only from NOT_CONNECTED or CONNECTED`() {
    val property = ConnectionStateProperty()
    // CONNECTED and then DECLINED are taken; the FAULTED that follows is skipped without throwing,
    // because DECLINED is terminal.
    property.setIfNotTerminal(CONNECTED)
    property.setIfNotTerminal(DECLINED)
    property.setIfNotTerminal(FAULTED)
    assertEquals(DECLINED, property.value)
  }
}
