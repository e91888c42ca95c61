package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the pinned CA certificates, registers the TLS configurations that use them and creates
 * SSL socket factories for those configurations.
 */
public class TlsCertificates {

  public static final String LOG_TAG = TlsCertificates.class.getName();


  public final static X509Certificate certificates[] =  new X509Certificate[] {
      /* thawte primary root CA */
      parseCertificate(
          ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""),
      /* Entrust certification authority L1K */
      parseCertificate(
          ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""
              + ""),
  };

  /**
   * This block simply registers the cas ssl contexts to the SecurIdHelper.
   */
  static {
    try {
      SecurIdHelper.registerTlsConfiguration("cas_default",
          CertTrustMode.PUBLIC_TRUST_ANDROID_DEFAULT_CAS,
          certificates,
          true);
      SecurIdHelper.registerTlsConfiguration("cas_secure",
          CertTrustMode.RIVERBED_STINGRAY_CAS,
          certificates,
          true);
    } catch (CryptoException e) {
      SecurIdHelper
          .logErrorWithCause(LOG_TAG, "Failed to register TLS configuration: " + e.getMessage(), e);
    }
  }

  /**
   * Parses a PEM-encoded X.509 certificate.
   *
   * @param encodedCert The PEM-encoded certificate.
   * @return The parsed {@link X509Certificate}, or null if it could not be parsed.
   */
  public static X509Certificate parseCertificate(String encodedCert) {
    X509Certificate cert = null;

    try {

      ByteArrayInputStream bus = new ByteArrayInputStream(encodedCert.getBytes());
      CertificateFactory cf = CertificateFactory.getInstance("X.509", CryptoProviders.getJsafeProvider());
      cert = (X509Certificate) cf.generateCertificate(bus);

    } catch (CertificateException e) {
      SecurIdHelper
          .logErrorWithCause(LOG_TAG,
              "Exception creating X509 certificate: " + e.getMessage(), e);
    }
    return cert;
  }

  /**
   * Returns an SSLSocketFactory for the requested trust mode.
   *
   * @param isPublicTrust true to use the default CAs configuration, false for the secure one.
   * @return An SSL Socket Factory, or null if it could not be created.
   */
  public static SSLSocketFactory createSslSocketFactory(boolean isPublicTrust) {

    SecurIdHelper
        .logVerbose(LOG_TAG, "ssl factory trust all certificates = " + isPublicTrust);

    final String trustMode =
        isPublicTrust ? "cas_default" : "cas_secure";
    SSLSocketFactory sockFactory = null;
    try {
      sockFactory = SecurIdHelper.getTlsSocketFactory(trustMode);
    } catch (CryptoException e) {
      SecurIdHelper
          .logErrorWithCause(LOG_TAG, "Exception creating SSLSocketFactory: " + e.getMessage(), e);
    }
    return sockFactory;
  }
}
