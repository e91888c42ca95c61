/*
 * An X509TrustManager that checks peer certificate chains with a path validator chosen by
 * validation type: 0 uses X.509V1, 1 PKIX, 2 PKIX-SuiteB and 3 PKIX-SuiteBTLS, the Suite B
 * validators serving only ECDHE_ECDSA. Trust anchors come from a key store, the default trust
 * store, or caller-supplied path parameters; each constructor creates the certificate factory
 * first and derives trustedCerts from the anchors, and initValidators builds default parameters
 * when none were given. Each check validates its arguments and key usage, rejects weak RSA keys,
 * cuts the chain at the first trusted certificate and runs the validator.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class CertPathTrustManager
  implements X509TrustManager
{
  /**
   * Validation types select validators in initValidators; the *_INDEX values are positions in the
   * X.509 KeyUsage bit array: digitalSignature 0, keyEncipherment 2, keyAgreement 4.
   */
  static final int X509V1_VALIDATION = 0;
  public static final int KEY_AGREEMENT_INDEX = 4;
  public static final int DIGITAL_SIGNATURE_INDEX = 0;
  public static final int PKIX_VALIDATION = 1;
  public static final int KEY_ENCIPHERMENT_INDEX = 2;
  public static final int SUITE_B_TLS_VALIDATION = 3;
  /**
   * Read by initValidators; revocation stays enabled on generated parameters only when this
   * property parses as true.
   */
  private static final String OCSP_ENABLE_PROPERTY = "ocsp.enable";
  private static final int SUITE_B_VALIDATION = 2;
  /**
   * Same bounds as the literals checked in checkRsaKeyParameters.
   */
  private static final int MIN_RSA_MODULUS_BITS = 384;
  private static final int MAX_RSA_MODULUS_BITS = 16384;
  private static final int MAX_RSA_EXPONENT_BITS = 24;
  /**
   * Auth types whose leaf key must allow digital signatures in checkServerTrusted; "RSA" matches
   * RSA_AUTH_TYPES first there, so it needs key encipherment instead.
   */
  private static final Collection SIGNATURE_AUTH_TYPES = Arrays.asList(new String[] { "RSA", "DHE_DSS", "DHE_RSA", "ECDHE_ECDSA", "ECDHE_RSA", "UNKNOWN" });

  private static final Collection RSA_AUTH_TYPES = Arrays.asList(new String[] { "RSA" });
  private static final Collection AGREEMENT_AUTH_TYPES = Arrays.asList(new String[] { "DiffieHellman_DSA", "DiffieHellman_RSA", "ECDH_ECDSA", "ECDH_RSA" });
  /**
   * Must exist before trust anchors are collected, since collectTrustAnchors converts certificates
   * through it.
   */
  private CertificateFactory certificateFactory;
  /**
   * For types 0 and 1 this and suiteBValidator are the same instance; types 2 and 3 get distinct
   * ones.
   */
  private CertPathValidator pkixValidator;
  /**
   * Set only for type 1, where validateChain may try to build a path.
   */
  private CertPathBuilder pathBuilder;
  private CertPathValidator suiteBValidator;
  private final Provider provider;
  private final int validateType;
  /**
   * Set of TrustAnchor objects, from the key store or read back from the supplied parameters.
   */
  private Set trustAnchors;
  /**
   * The anchors' certificates, used for the direct match in validateChain; an anchor built from a
   * name and key gives a null entry, which never matches.
   */
  private final X509Certificate[] trustedCerts;
  /**
   * Stays null only when the key store constructor found no anchors, because initValidators then
   * has nothing to build from.
   */
  private CertPathParameters certPathParameters;

  protected CertPathTrustManager(int validateType, KeyStore keyStore, FipsProvider fipsProvider)
    throws KeyStoreException
  {
    this.provider = fipsProvider.jce;
    this.validateType = validateType;
    initCertificateFactory();
    // A null key store means the default trust store is loaded instead.
    if (keyStore == null)
    {
      // an unreadable default trust store leaves no trust anchors
      try
      {
        this.trustAnchors = collectTrustAnchors(BaseTrustManagerFactory.loadTrustStore());
      }
      catch (Exception e)
      {
        this.trustAnchors = Collections.EMPTY_SET;
      }
    }
    else
      this.trustAnchors = collectTrustAnchors(keyStore);
    // trustAnchors has to be set before initValidators, which builds default parameters from it.
    TrustAnchor[] anchors = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    this.trustedCerts = new X509Certificate[anchors.length];
    for (int i = 0; i < anchors.length; i++)
      this.trustedCerts[i] = anchors[i].getTrustedCert();
    initValidators();
  }

  protected CertPathTrustManager(int validateType, CertPathParameters parameters, FipsProvider fipsProvider)
  {
    // Fails fast with IllegalArgumentException instead of leaving the validator without
    // parameters.
    if (parameters == null)
      throw new IllegalArgumentException("CertPathParameters must be set");
    this.certPathParameters = parameters;
    this.provider = fipsProvider.jce;
    this.validateType = validateType;
    initCertificateFactory();
    // parameters is already set here, so initValidators keeps them and only picks validators;
    // anchors are then read back by parameter type, and an OCSP wrapper around non-PKIX parameters
    // yields no anchors.
    initValidators();
    if ((this.certPathParameters instanceof PKIXParameters))
      this.trustAnchors = ((PKIXParameters)this.certPathParameters).getTrustAnchors();
    else if ((this.certPathParameters instanceof CertPathWithOCSPParameters))
    {
      CertPathWithOCSPParameters ocspParameters = (CertPathWithOCSPParameters)parameters;
      if ((ocspParameters.getCertPathParameters() instanceof PKIXParameters))
        this.trustAnchors = ((PKIXParameters)ocspParameters.getCertPathParameters()).getTrustAnchors();
      else
        this.trustAnchors = Collections.EMPTY_SET;
    }
    else
      this.trustAnchors = ((X509V1ValidatorParameters)this.certPathParameters).getTrustAnchors();
    TrustAnchor[] anchors = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    this.trustedCerts = new X509Certificate[anchors.length];
    for (int i = 0; i < anchors.length; i++)
      this.trustedCerts[i] = anchors[i].getTrustedCert();
  }

  /**
   * Takes certificate entries directly and, for key entries, the first certificate of the chain;
   * non-X.509 certificates and those the converter returns null for are skipped. Anchors carry no
   * name constraints.
   */
  private Set collectTrustAnchors(KeyStore keyStore)
    throws KeyStoreException
  {
    HashSet anchors = new HashSet();
    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements())
    {
      String alias = aliases.nextElement();
      Certificate certificate = null;
      if (keyStore.isCertificateEntry(alias))
        certificate = keyStore.getCertificate(alias);
      else if (keyStore.isKeyEntry(alias))
      {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if ((chain != null) && (chain.length > 0))
          certificate = chain[0];
      }
      if ((certificate instanceof X509Certificate))
      {
        X509Certificate converted = KeyCertConverter.convertCertificate((X509Certificate)certificate, this.certificateFactory);
        if (converted != null)
        {
          TrustAnchor anchor = new TrustAnchor(converted, null);
          anchors.add(anchor);
        }
      }
    }
    return anchors;
  }

  /**
   * Non-RSA keys are skipped. Example: a 2048-bit modulus with exponent 65537 (17 bits) passes; a
   * 383-bit modulus, exponent 1 or a 25-bit exponent throws CertificateException.
   */
  private static void checkRsaKeyParameters(X509Certificate[] certificates)
    throws CertificateException
  {
    for (int i = 0; i < certificates.length; i++)
    {
      PublicKey publicKey = certificates[i].getPublicKey();
      if (publicKey.getAlgorithm().equals("RSA"))
      {
        RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
        BigInteger exponent = rsaKey.getPublicExponent();
        BigInteger modulus = rsaKey.getModulus();
        int exponentBits = exponent.bitLength();
        int modulusBits = modulus.bitLength();
        if ((modulusBits < 384) || (modulusBits > 16384))
          throw new CertificateException("Invalid RSA modulus length: " + modulusBits + " bits");
        if (BigInteger.ONE.compareTo(exponent) == 0)
          throw new CertificateException("Invalid RSA exponent value: 1");
        if (exponentBits > 24)
          throw new CertificateException("Invalid RSA exponent length: " + exponentBits + " bits");
      }
    }
  }

  /**
   * Converts the chain with the shared factory first, so comparisons and validation use the
   * factory's certificate objects.
   */
  private void validateChain(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    X509Certificate[] certificates = KeyCertConverter.convertCertificates(chain, this.certificateFactory);
    checkRsaKeyParameters(certificates);
    CertPath certPath = null;
    int anchorIndex = 0;
    int found = 0;
    // find the first chain entry that is itself a trusted certificate
    for (int k = 0; (k < certificates.length) && (found == 0); k++)
      for (int m = 0; m < this.trustedCerts.length; m++)
        if (certificates[k].equals(this.trustedCerts[m]))
        {
          anchorIndex = k;
          found = 1;
          break;
        }
    // Example: chain [leaf, intermediate, root] with root trusted gives anchorIndex 2 and path
    // [leaf, intermediate]; the anchor is left out because PKIX-style validation takes it from the
    // parameters.
    if (found != 0)
    {
      // A trusted leaf is accepted with no further validation.
      if (anchorIndex == 0)
        return;
      ArrayList pathCerts = new ArrayList();
      for (int n = 0; n < anchorIndex; n++)
        pathCerts.add(certificates[n]);
      certPath = this.certificateFactory.generateCertPath(pathCerts);
    }
    else
    {
      // Only type 1 tries building a path from certPathParameters; the built path is used only if
      // it starts with the received leaf, otherwise or on any failure the received chain is
      // validated as is.
      if (this.validateType == 1)
        try
        {
          PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult)this.pathBuilder.build(this.certPathParameters);
          CertPath builtPath = builderResult.getCertPath();
          List builtCerts = builtPath.getCertificates();
          if ((!builtCerts.isEmpty()) && (certificates[0].equals(builtCerts.get(0))))
            certPath = builtPath;
        }
        catch (Exception e)
        {
          // fall back to the chain as received
        }
      if (certPath == null)
      {
        List certList = Arrays.asList(certificates);
        certPath = this.certificateFactory.generateCertPath(certList);
      }
    }
    try
    {
      // Only ECDHE_ECDSA uses the Suite B validator, which for types 0 and 1 is the same object as
      // pkixValidator.
      CertPathValidator validator = authType.equals("ECDHE_ECDSA") ? this.suiteBValidator : this.pkixValidator;
      validator.validate(certPath, this.certPathParameters);
    }
    catch (Exception e)
    {
      // Debug output lists the path's subjects; every failure, logged or not, surfaces as
      // CertificateException carrying the cause's message.
      if (Debug.trustManager)
      {
        List pathCerts = certPath.getCertificates();
        Debug.println("Certificate validation failed with message: " + e.getMessage());
        Debug.println("Cert chain (length " + pathCerts.size() + ") subjects:");
        for (Object pathCert : pathCerts)
        {
          X509Certificate certificate = (X509Certificate)pathCert;
          Debug.println(certificate.getSubjectX500Principal().toString());
        }
      }
      throw new CertificateException("the certificate chain is not trusted, " + e.getMessage());
    }
  }

  /**
   * A null array means the certificate has no KeyUsage extension and allows any use; a bit past
   * the array's end counts as unset, e.g. index 4 of a 3-element array gives false.
   */
  public static boolean isKeyUsageSet(boolean[] keyUsage, int index)
  {
    return (keyUsage == null) || ((keyUsage.length > index) && (keyUsage[index]));
  }

  private void initCertificateFactory()
  {
    try
    {
      // The factory comes from the FIPS provider's JCE provider; failure becomes an unchecked
      // exception keeping only the message.
      this.certificateFactory = CertificateFactory.getInstance("X.509", this.provider);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  private void initValidators()
  {
    try
    {
      // Caller-supplied parameters are kept; only null is replaced with defaults built from
      // trustAnchors, and with no anchors it stays null.
      CertPathParameters parameters = this.certPathParameters;
      switch (this.validateType)
      {
      case 1:
        this.suiteBValidator = (this.pkixValidator = CertPathValidator.getInstance("PKIX", this.provider));
        this.pathBuilder = CertPathBuilder.getInstance("PKIX", this.provider);
        if ((parameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty()))
        {
          PKIXParameters pkixParameters = new PKIXParameters(this.trustAnchors);
          parameters = pkixParameters;
          // parseBoolean gives false for null or anything other than "true" ignoring case, which
          // turns revocation checking off on the generated parameters.
          if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable")))
            pkixParameters.setRevocationEnabled(false);
        }
        break;
      case 0:
        this.suiteBValidator = (this.pkixValidator = CertPathValidator.getInstance("X.509V1", this.provider));
        if ((parameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty()))
        {
          X509V1ValidatorParameters v1Parameters = new X509V1ValidatorParameters(this.trustAnchors);
          parameters = v1Parameters;
          if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable")))
            v1Parameters.setRevocationEnabled(false);
        }
        break;
      case 2:
        this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteB", this.provider);
        this.pkixValidator = CertPathValidator.getInstance("PKIX", this.provider);
        if ((parameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty()))
        {
          PKIXParameters pkixParameters = new PKIXParameters(this.trustAnchors);
          parameters = pkixParameters;
          if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable")))
            pkixParameters.setRevocationEnabled(false);
        }
        break;
      case 3:
        this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteBTLS", this.provider);
        this.pkixValidator = CertPathValidator.getInstance("PKIX", this.provider);
        if ((parameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty()))
        {
          PKIXParameters pkixParameters = new PKIXParameters(this.trustAnchors);
          parameters = pkixParameters;
          if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable")))
            pkixParameters.setRevocationEnabled(false);
        }
        break;
      default:
        // Caught below like any lookup failure and rethrown wrapped in RuntimeException.
        throw new RuntimeException("validateType provided has unknown values");
      }
      // Stored before logTrustAnchors, which reads the field.
      this.certPathParameters = parameters;
      logTrustAnchors();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs only in trust manager debug mode; mirrors the constructor's dispatch on parameter type
   * and skips anchors without a certificate.
   */
  private void logTrustAnchors()
  {
    if (!Debug.isTrustManager())
      return;
    if (this.certPathParameters != null)
    {
      Set anchors = null;
      if ((this.certPathParameters instanceof PKIXParameters))
        anchors = ((PKIXParameters)this.certPathParameters).getTrustAnchors();
      else if ((this.certPathParameters instanceof CertPathWithOCSPParameters))
      {
        CertPathWithOCSPParameters ocspParameters = (CertPathWithOCSPParameters)this.certPathParameters;
        if ((ocspParameters.getCertPathParameters() instanceof PKIXParameters))
          anchors = ((PKIXParameters)ocspParameters.getCertPathParameters()).getTrustAnchors();
      }
      else
      {
        anchors = ((X509V1ValidatorParameters)this.certPathParameters).getTrustAnchors();
      }
      if (anchors != null)
      {
        for (Object anchorObject : anchors)
        {
          TrustAnchor anchor = (TrustAnchor)anchorObject;
          X509Certificate trustedCert = anchor.getTrustedCert();
          if (trustedCert != null)
          {
            Debug.println("Adding trusted certificate:");
            Debug.println(" Subject: " + trustedCert.getSubjectX500Principal().getName());
            Debug.println(" Issuer: " + trustedCert.getIssuerX500Principal().getName());
            Debug.println(" Algorithm: " + trustedCert.getPublicKey().getAlgorithm());
            Debug.println(" Serial Number: " + trustedCert.getSerialNumber().toString());
          }
        }
      }
    }
  }

  public boolean isSuiteBTLS()
  {
    return this.validateType == 3;
  }

  public boolean isSuiteB()
  {
    return this.validateType == 2;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    if ((chain == null) || (chain.length == 0))
      throw new IllegalArgumentException("null or zero-length certificate chain");
    if ((authType == null) || (authType.length() == 0))
      throw new IllegalArgumentException("null or zero-length authentication type");
    // Substring match on the leaf key's algorithm, so key "RSA" accepts authType "RSA"; a mismatch
    // is IllegalArgumentException, not CertificateException.
    if (chain[0].getPublicKey().getAlgorithm().indexOf(authType) < 0)
      throw new IllegalArgumentException("Invalid authentication type: " + authType);
    validateChain(chain, authType);
    if (Debug.isTrustManager())
      Debug.println("Found trusted certificate: " + chain[(chain.length - 1)]);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    if ((chain == null) || (chain.length == 0))
      throw new IllegalArgumentException("null or zero-length certificate chain");
    if ((authType == null) || (authType.length() == 0))
      throw new IllegalArgumentException("null or zero-length authentication type");
    // Key usage of the leaf is checked before the chain: key encipherment for RSA, digital
    // signature for the signature types, key agreement for the static agreement types.
    boolean[] keyUsage = chain[0].getKeyUsage();
    if (RSA_AUTH_TYPES.contains(authType))
    {
      if (!isKeyUsageSet(keyUsage, 2))
        throw new CertificateException("KeyUsage does not allow key encipherment");
    }
    else if (SIGNATURE_AUTH_TYPES.contains(authType))
    {
      if (!isKeyUsageSet(keyUsage, 0))
        throw new CertificateException("KeyUsage does not allow digital signatures");
    }
    else
    {
      // An auth type in none of the three lists is rejected before any chain validation.
      if (!AGREEMENT_AUTH_TYPES.contains(authType))
        throw new CertificateException("Unknown authType: " + authType);
      if (!isKeyUsageSet(keyUsage, 4))
        throw new CertificateException("KeyUsage does not allow key agreement");
    }
    validateChain(chain, authType);
    if (Debug.isTrustManager())
      Debug.println("Found trusted certificate: " + chain[(chain.length - 1)]);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // Rebuilt on each call from trustAnchors, so each caller gets a new array; empty when there
    // are no anchors.
    TrustAnchor[] anchors = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    X509Certificate[] issuers = new X509Certificate[0];
    if (anchors.length > 0)
    {
      issuers = new X509Certificate[anchors.length];
      for (int i = 0; i < issuers.length; i++)
        issuers[i] = anchors[i].getTrustedCert();
    }
    return issuers;
  }
}
