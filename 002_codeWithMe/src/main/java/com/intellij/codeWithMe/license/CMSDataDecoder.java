/*
 * Verifies a CMS (PKCS#7) signed message and returns its signed content bytes. For each signer,
 * decode finds the certificates matching the signer's identifier and passes each one to the
 * certificate decoder, along with every other certificate in the message as intermediates. It then
 * checks the signature against the certificate that the decoder returns. An empty signer set, a
 * signer without a matching certificate, or a failed signature throws LicenseException before any
 * content is written out.
 */
package com.intellij.codeWithMe.license;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

public final class CMSDataDecoder {
  /**
   * One static builder, shared by all instances, creates a verifier for each validated
   * certificate.
   */
  private static final JcaSignerInfoVerifierBuilder VERIFIER_BUILDER = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  private final CertificateDecoder myCertDecoder;
  private final boolean myAllowExpiredCertificates;

  public CMSDataDecoder(CertificateDecoder certDecoder, boolean allowExpiredCertificates) {
    myCertDecoder = certDecoder;
    myAllowExpiredCertificates = allowExpiredCertificates;
  }

  public byte[] decode(byte[] encodedMessageData) throws Exception {
    CMSSignedData data = new CMSSignedData(encodedMessageData);

    Store<X509CertificateHolder> certs = data.getCertificates();

    java.util.Collection<SignerInformation> signers = data.getSignerInfos().getSigners();
    // Without this check, an empty signer set would skip the loop and return unverified content.
    if (signers.isEmpty()) {
      throw new LicenseException("Signature verification failed");
    }

    for (SignerInformation signer : signers) {
      boolean signerVerified = false;
      //noinspection unchecked
      for (Object cert : certs.getMatches((Selector<X509CertificateHolder>)signer.getSID())) {
        if (cert instanceof X509CertificateHolder) {
          X509CertificateHolder _cert = (X509CertificateHolder)cert;

          List<byte[]> intermediate = new ArrayList<byte[]>();
          // The negated selector collects every non-matching certificate; for example, a store
          // holding the signer's certificate and two others yields two intermediates.
          for (Object c : certs.getMatches(negate((Selector<X509CertificateHolder>)signer.getSID()))) {
            if (c instanceof X509CertificateHolder) {
              intermediate.add(((X509CertificateHolder)c).getEncoded());
            }
          }

          // The third argument is the inverse of the allow-expired flag.
          X509Certificate validatedCert = myCertDecoder.createCertificate(_cert.getEncoded(), intermediate, !myAllowExpiredCertificates);

          if (!signer.verify(VERIFIER_BUILDER.build(validatedCert))) {
            throw new LicenseException("Signature verification failed");
          }
          signerVerified = true;
        }
      }
      // A signer with no matching certificate is rejected instead of being skipped.
      if (!signerVerified) {
        throw new LicenseException("Signature verification failed");
      }
    }

    CMSTypedData signedContent = data.getSignedContent();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    signedContent.write(out);
    return out.toByteArray();
  }

  public static boolean isCMSContentType(String contentType) {
    // The comparison is exact and case-sensitive, and null gives false.
    return "application/pkcs7-mime".equals(contentType);
  }


  /**
   * clone negates the inner selector's clone, so a copied selector stays inverted.
   */
  private static <T> Selector<T> negate(final Selector<T> selector) {
    return new Selector<T>() {
      @Override
      public boolean match(T obj) {
        return !selector.match(obj);
      }

      @Override
      public Selector<T> clone() {
        //noinspection unchecked
        return negate((Selector<T>)selector.clone());
      }
    };
  }
}
