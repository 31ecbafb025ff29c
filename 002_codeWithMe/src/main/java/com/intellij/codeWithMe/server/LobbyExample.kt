package com.intellij.codeWithMe.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.codeWithMe.license.CMSDataDecoder
import com.intellij.codeWithMe.license.CertificateDecoder
import com.intellij.codeWithMe.license.LicenseException
import java.io.File

/**
 * The library's example.
 * `lobby <create-session-response.json> <host fingerprint>`: parses the lobby's answer and prints the join poll
 * request that the host sends next. `license <file.p7s>`: decodes a signed licence file.
 */
fun main(args: Array<String>) {
  val file = File(args[1])
  if (args[0] == "license") {
    try {
      println(String(CMSDataDecoder(CertificateDecoder(), false).decode(file.readBytes())))
    }
    catch (e: LicenseException) {
      println("refused: ${e.message}")
    }
    return
  }
  val mapper = jacksonObjectMapper()
  val response = mapper.readValue<CreateSessionResponse>(file)
  println(response)
  println(mapper.writeValueAsString(JoinPollRequest(args[2], response.sessionUpdateToken)))
}
