/*
 * Checks the JSON form of the lobby messages with Jackson's Kotlin module. Every message class
 * must survive a write and a read unchanged. An unknown property is skipped by JoinPollResponse
 * but rejected by RemoveSessionRequest. A missing property fails when its parameter is non-null
 * and reads as null when it is nullable.
 */
package com.intellij.codeWithMe.server

import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI

class LobbyMessagesTest {
  private val mapper = jacksonObjectMapper()
  private val relay = URI("wss://relay.example/control")
  private val features = setOf(CodeWithMeFeature.WS_RELAY, CodeWithMeFeature.JITSI)
  private val event = ClientJoinedEvent("udp://10.0.0.2:5000", listOf("10.0.0.2:5990"), "guest")

  @Test
  fun `every message round-trips through JSON`() {
    val messages = listOf(
      ClientConnectedRequest(CodeWithMeTransport.WS_RELAY, "c1"),
      ClientDisconnectedRequest(CodeWithMeTransport.DIRECT_TCP, 1500, "closed", "c1"),
      event,
      CreateSessionRequest("233.1", "fp", ClientPlatform.LINUX, null, "t", "proj", "host", true,
                           listOf("a:1"), null, features, false),
      CreateSessionResponse("s1", null, URI("https://lobby/join/s1"), URI("tcp://lobby:5990"),
                            WsRelayHostConnectionData(relay, URI("wss://relay.example/accept/"), mapOf("X-Token" to "1")),
                            features, null),
      JoinPollRequest("fp", null),
      JoinPollResponse(listOf(event)),
      JoinRequest("233.1", ClientPlatform.MAC, null, null, "guest"),
      JoinResponse("s1", "233.1", "proj", null, "u", "n", "ju", "jn",
                   WsRelayClientConnectionData(relay, mapOf("a" to "b")), listOf("h:1"), null, features, "room"),
      RemoveSessionRequest("fp", "t"),
      ServerInfoResponse(features, "42"),
      SessionInfoRequest("233.1", ClientPlatform.WINDOWS),
      SessionInfoResponse("233.1", "u", "n", "ju", "jn", emptySet()),
    )
    for (message in messages) {
      // Reading back into message.javaClass picks each message's own class. assertEquals relies on
      // the classes' equals, so every field must survive the round trip.
      assertEquals(message, mapper.readValue(mapper.writeValueAsString(message), message.javaClass))
    }
  }

  @Test
  fun `unknown fields are skipped only where the class says so`() {
    // JoinPollResponse skips the unknown next property. RemoveSessionRequest, below, keeps
    // Jackson's default of failing on an unknown property.
    val poll = mapper.readValue<JoinPollResponse>("""{"events":[],"next":5}""")
    assertEquals(emptyList<ClientJoinedEvent>(), poll.events)
    assertThrows<UnrecognizedPropertyException> {
      mapper.readValue<RemoveSessionRequest>("""{"hostFingerprint":"fp","sessionUpdateToken":null,"extra":1}""")
    }
  }

  @Test
  fun `a missing non-null field is an error and a missing nullable one is null`() {
    // When a non-null constructor parameter is left out, the Kotlin module throws a
    // MismatchedInputException subtype instead of passing null.
    assertThrows<MismatchedInputException> { mapper.readValue<ServerInfoResponse>("""{"enabledFeatures":[]}""") }
    assertEquals(RemoveSessionRequest("fp", null), mapper.readValue<RemoveSessionRequest>("""{"hostFingerprint":"fp"}"""))
  }
}
