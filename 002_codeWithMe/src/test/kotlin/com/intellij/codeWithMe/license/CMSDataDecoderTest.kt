/*
 * Checks that CMSDataDecoder and CertificateDecoder refuse data that the trusted licence roots do
 * not back. Each test makes self-signed certificates with its own RSA key pair. It then wraps the
 * text "licence" in CMS signed data, with or without a signer, and expects a LicenseException for
 * garbage, unsigned, expired and untrusted input.
 */
package com.intellij.codeWithMe.license

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date

class CMSDataDecoderTest {
  /**
   * JUnit creates a new instance for each test, so each test gets a fresh 2048-bit key pair and
   * needs no key files.
   */
  private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  /**
   * Milliseconds in a day, used for validity windows relative to now.
   */
  private val day = 86_400_000L

  private fun certificate(from: Long, to: Long): X509CertificateHolder {
    // Issuer and subject share one name, and the certificate is signed with its own key, so it is
    // self-signed and chains to no licence root.
    val name = X500Name("CN=Self-made licence signer")
    val signer = JcaContentSignerBuilder("SHA256withRSA").build(keys.private)
    return JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(from), Date(to), name, keys.public).build(signer)
  }

  private fun signed(cert: X509CertificateHolder?): ByteArray {
    val generator = CMSSignedDataGenerator()
    if (cert != null) {
      val digests = JcaDigestCalculatorProviderBuilder().build()
      generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(digests)
                                         .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private), cert))
      generator.addCertificates(JcaCertStore(listOf(cert)))
    }
    // The true flag puts the content inside the signed data. With a null certificate there is no
    // signer and no certificate at all.
    return generator.generate(CMSProcessableByteArray("licence".toByteArray()), true).encoded
  }

  private fun decoder() = CMSDataDecoder(CertificateDecoder(), false)

  @Test
  fun `a licence signed by a certificate that no licence root issued is refused`() {
    val now = System.currentTimeMillis()
    assertThrows<LicenseException> { decoder().decode(signed(certificate(now - day, now + day))) }
  }

  @Test
  fun `garbage, unsigned and expired data are refused`() {
    val now = System.currentTimeMillis()
    assertThrows<LicenseException> { CertificateDecoder().createCertificate(byteArrayOf(1, 2, 3), emptyList(), true) }
    assertThrows<LicenseException> { decoder().decode(signed(null)) }
    // Valid from three days ago until one day ago, so the date check in createCertificate throws.
    val expired = certificate(now - 3 * day, now - day)
    assertThrows<LicenseException> { CertificateDecoder().createCertificate(expired.encoded, emptyList(), true) }
    assertThrows<LicenseException> { decoder().decode(signed(expired)) }
  }
}
