/*
 * Roots are loaded once per instance in the constructor. createCertificate then parses one
 * certificate and, if asked, checks its dates. It then asks the PKIX path builder for a path,
 * using the given intermediates only as a certificate store and with revocation checking off.
 * Every failure, from parsing to path building, comes out as a LicenseException that keeps the
 * cause.
 */
package com.intellij.codeWithMe.license;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Accepts a certificate only when a PKIX path leads from it through the given intermediates to one of the
 * trusted licence roots, which are read from the PEM resource {@link #ROOTS_RESOURCE}.
 */
public final class CertificateDecoder {
  public static final String ROOTS_RESOURCE = "/license/roots.pem";
  private final Set<TrustAnchor> myRoots = new HashSet<>();

  public CertificateDecoder() throws LicenseException {
    try (InputStream in = CertificateDecoder.class.getResourceAsStream(ROOTS_RESOURCE)) {
      // A missing resource leaves myRoots empty. The PKIXBuilderParameters constructor then throws
      // for an empty anchor set, so every certificate is refused.
      if (in != null) {
        for (Certificate root : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
          myRoots.add(new TrustAnchor((X509Certificate)root, null));
        }
      }
    }
    catch (Exception e) {
      throw new LicenseException("Cannot read the licence roots", e);
    }
  }

  public X509Certificate createCertificate(byte[] encoded, List<byte[]> intermediates, boolean checkValidity)
    throws LicenseException {
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(encoded));
      if (checkValidity) {
        // Throws when the current time falls outside the certificate's notBefore to notAfter
        // range, before any path is built.
        cert.checkValidity();
      }
      List<Certificate> chain = new ArrayList<>();
      chain.add(cert);
      for (byte[] bytes : intermediates) {
        chain.add(factory.generateCertificate(new ByteArrayInputStream(bytes)));
      }
      // The selector makes the builder look for a path that ends at exactly this certificate, not
      // at any certificate in the store.
      X509CertSelector target = new X509CertSelector();
      target.setCertificate(cert);
      PKIXBuilderParameters params = new PKIXBuilderParameters(myRoots, target);
      params.setRevocationEnabled(false);
      params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(chain)));
      if (!checkValidity) {
        // Without the date check, the path is validated at the moment the certificate became
        // valid. A certificate and chain that have since expired are still accepted if they were
        // valid then.
        params.setDate(cert.getNotBefore());
      }
      CertPathBuilder.getInstance("PKIX").build(params);
      return cert;
    }
    catch (Exception e) {
      // Parse errors, expiry and a missing path all end here, with the underlying message
      // appended.
      throw new LicenseException("Certificate is not trusted: " + e.getMessage(), e);
    }
  }
}
