package com.rsa.sslj.handshake;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsse.engine.util.JsseUtil;
import com.rsa.ssl.SSLException;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A manager for the in-memory KeyStore used to store a private key and certificate chain.
 */
public final class KeyStoreManager
{
    /** Password used to protect the stored key */
    public static final char[] KEY_PASSWORD = { 'A', 'L', 'L' };

    /** The keystore in which the private keys are stored. */
    public KeyStore keyStore;

    private KeyPairVerifier verifier;

    private JsafeJCE provider;

    private FIPS140Context fipsContext;

    private SSLJContext sslConfig;

    private CertificateFactory certificateFactory;

    /**
     * Create an instance of KeyStoreManager.
     * @param config Configuration information
     * @param provider The JCE provider to use.
     * @param fipsContext The FIPS 140 context, or null.
     * @param secureRandom SecureRandom object to use.
     */
    KeyStoreManager(SSLJContext config, JsafeJCE provider, FIPS140Context fipsContext, SecureRandomHolder secureRandom)
    {
        sslConfig = config;
        this.verifier = new KeyPairVerifier(provider, secureRandom, config.crlSettings);
        this.provider = provider;
        this.fipsContext = fipsContext;

        // createKeyStore reads the provider field, so it must run after that field is assigned
        // above.
        keyStore = createKeyStore();
        try
        {
            // Uses the same provider as the key store. Failure becomes an unchecked exception, so
            // the constructor declares no checked exception.
            certificateFactory = CertificateFactory.getInstance("X.509", this.provider);
        }
        catch (CertificateException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt the private key.
     *
     * @param key The encrypted key. This is a byte array of binary encoded data.
     * @param password The password.
     *
     * @exception JSAFE_InvalidKeyException A parameter was invalid.
     *
     * @exception JSAFE_InvalidParameterException One of the method parameters
     * was invalid.
     *
     * @exception JSAFE_InvalidUseException Could not initiate decryption.
     *
     * @exception JSAFE_UnimplementedException The JSAFE implementation does
     * not support the required cipher, hash or padding type.
     *
     * @return A object for the decrypted private key.
     */
    private JSAFE_PrivateKey decryptPrivateKey(
                byte[] key, char[] password)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException,
               JSAFE_InvalidUseException, JSAFE_UnimplementedException
    {
        // Starts as null so the finally block only clears a cipher that was actually created.
        JSAFE_SymmetricCipher dec = null;

        try
        {
            // Get an algorithm object based on the OID in the key
            if (null != fipsContext)
            {
                // The cipher algorithm is chosen from the encoded key starting at offset 0. When a
                // FIPS 140 context is given, the cipher is created in that context.
                dec = JSAFE_SymmetricCipher.getInstance(key, 0, "Java", fipsContext);
            }
            else
            {
                dec = JSAFE_SymmetricCipher.getInstance(key, 0, "Java");
            }
            // Turn the password into a key object
            JSAFE_SecretKey secKey = dec.getBlankKey();
            // The whole password array becomes the key; an empty array gives an empty password.
            secKey.setPassword(password, 0, password.length);

            // Initiate the decryption process
            dec.decryptInit(secKey);

            // Decrypt and return the key
            return dec.unwrapPrivateKey(key, 0, key.length, true);
        }
        finally
        {
            // Clears the cipher's sensitive data whether the unwrap returned or threw.
            if (null != dec)
            {
                dec.clearSensitiveData();
            }
        }
    }

    /**
     * Returns the encoding format appropriate for the algorithm used by the
     * key.
     *
     * @param algorithm
     *
     * @return java.lang.String
     */
    private String getKeyFormat(String algorithm)
    {
        // DSA keys use the X9.57 format name. Every other algorithm appends a suffix, e.g. "RSA"
        // gives "RSAPrivateKeyBER".
        if (algorithm.equals("DSA"))
        {
            return "DSAPrivateKeyX957BER";
        }
        return algorithm + "PrivateKeyBER";
    }

    /**
     * Store a PrivateKey into the in-memory Java <i>KeyStore</i> under an alias derived from its certificate.
     *
     * @param key
     * @param certs
     *
     * @exception KeyStoreException
     */
    private void storeKeyEntry(final PrivateKey key, final X509Certificate[] certs)
        throws KeyStoreException
    {
        // The alias comes from the first certificate, so certs must hold at least one entry.
        // Installing again under the same alias replaces the earlier entry, as
        // KeyStore.setKeyEntry does.
        String alias = CertificateStore.aliasFor(certs[0]);

        keyStore.setKeyEntry(alias, key, KEY_PASSWORD, certs);

        // Every change to the key store is followed by a reset of the JSSE context.
        sslConfig.resetJsseContext();
    }

    /**
     * Returns the encrypted data range within an ASN.1-encoded data buffer.
     *
     * @param buffer The buffer containing the ASN.1 structure
     * @param shortLen The offset at which decoding starts
     *
     * @return encrypted data range as a start index and length.
     *
     * @exception JSAFE_InvalidKeyException
     */
    private int[] getEncryptedDataRange(byte[] buffer, int shortLen)
        throws JSAFE_InvalidKeyException
    {
        // Decodes SEQUENCE { encoded element, OCTET STRING } from the given offset. Only the OCTET
        // STRING's position is kept.
        SequenceContainer sqc = new SequenceContainer(0);

        EndContainer endC = new EndContainer();

        EncodedContainer encc =
            new EncodedContainer(12288);

        ASN1Container container = new OctetStringContainer(0);

        ASN1Container[] seq = { sqc, encc, container, endC };

        try
        {
            ASN1.berDecode(buffer, shortLen, seq);
        }
        catch (ASN_Exception ae)
        {
            throw new JSAFE_InvalidKeyException("Cannot build the PKCS #8 encrypted key. (" + ae + ")");
        }

        // Element 0 is the offset of the octet string contents within buffer, and element 1 is
        // their length.
        return new int[] {
            container.dataOffset,
            container.dataLen };
    }

    KeyStore createKeyStore()
    {
        try
        {
            // Provider version 4.01 and later supply a PKCS12 store. Older versions fall back to
            // the platform JKS type.
            if (provider.getVersion() >= 4.01)
            {
                KeyStore store = KeyStore.getInstance("PKCS12", provider);
                // Loading with a null stream initialises an empty store; a KeyStore cannot be used
                // before load.
                store.load(null, null);
                return store;
            }
            else
            {
                KeyStore store = KeyStore.getInstance("JKS");
                store.load(null, null);
                return store;
            }
        }
        catch (Exception e)
        {
            // Any failure here surfaces as an Error rather than an SSLException.
            throw new AssertionError("Failure to create in-memory keystore");
        }
    }

    /**
     * Install a Key and Certificates into the in-memory <i>KeyStore</i>.
     *
     * @param certs
     * @param privateKey
     * @throws SSLException
     */
    public void installKey(com.rsa.certj.cert.X509Certificate[] certs, JSAFE_PrivateKey privateKey)
        throws SSLException
    {
        byte[][] encodedCerts = CertificateConverter.encodeCertificates(certs);

        // PKCS #11 keys are handed over as a device key. All other keys are exported as BER and
        // installed as unencrypted PKCS #8.
        if (privateKey.getDevice().equals("PKCS11"))
        {
            installPkcs11Key(encodedCerts, privateKey, null);
        }
        else
        {
            byte[][] encodedMaterials;
            try
            {
                encodedMaterials = privateKey.getKeyData(getKeyFormat(privateKey.getAlgorithm()));
            }
            catch (JSAFE_UnimplementedException e)
            {
                throw new SSLException(e);
            }

            // With a null password nothing is decrypted. If this material does not parse, the
            // install fails with "Could not read private key."
            installPkcs8Key(encodedCerts, encodedMaterials[0], null);
        }
    }

    /**
     * Install a Key and Certificates into the in-memory <i>KeyStore</i>.
     * @param certs
     * @param encodedKey
     *
     * @param password
     * @throws SSLException
     */
    public void installEncryptedKey(
        com.rsa.certj.cert.X509Certificate[] certs, byte[] encodedKey, char[] password)
        throws SSLException
    {
        byte[][] encodedCerts =
            CertificateConverter.encodeCertificates(certs);

        // The password is only used if the key does not parse as an unencrypted PKCS #8 key.
        installPkcs8Key(encodedCerts, encodedKey, password);
    }

    /**
     * Install a PKCS #11 Key and Certificates into the in-memory <i>KeyStore</i>.
     *
     * @param encodedCerts The encoded certificates for the key, the
     * certificate of the key first.
     * @param encodedKey The PKCS #11 private key.
     * @param password Not used.
     *
     * @exception SSLException Thrown if the key or certificates cannot be
     * read, do not match, or cannot be stored.
     */
    public void installPkcs11Key(byte[][] encodedCerts, JSAFE_PrivateKey encodedKey, char[] password)
        throws SSLException
    {
        PrivateKey privateKey = null;

        try
        {
            // certs[0] must be the certificate of the key. Its public key algorithm selects the
            // KeyFactory.
            X509Certificate[] certs = CertificateConverter.parseCertificates(encodedCerts, certificateFactory);

            String algorithm = certs[0].getPublicKey().getAlgorithm();

            JsseUtil.trace(algorithm);

            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);

            // Only the first supported format is used. Entries 0 and 1 of its key data become the
            // key and session material of the PKCS11KeySpec.
            String format = encodedKey.getSupportedGetFormats()[0];

            byte[] keyMaterial=encodedKey.getKeyData(format)[0];
            byte[] sessionMaterial=encodedKey.getKeyData(format)[1];
            JsseUtil.trace(new String(keyMaterial));
            JsseUtil.trace(sessionMaterial);
            privateKey = keyFactory.generatePrivate(new PKCS11KeySpec(keyMaterial,sessionMaterial));
            // true sends the signing check through the PKCS #11 signature variant.
            verifier.checkKeyPair(certs, privateKey, true);
            storeKeyEntry(privateKey, certs);
        }
        catch (Exception e)
        {
            // Every failure, including an SSLException from the verifier, is wrapped in a new
            // SSLException. Nothing is stored if any step fails.
            throw new SSLException(e);
        }
    }

    /**
     * Install a Key and Certificates into the in-memory <i>KeyStore</i>.
     *
     * @param encodedCerts The encoded certificates for the key, the
     * certificate of the key first.
     *
     * This key can be either an encrypted or unencrypted key. The method
     * guesses whether the key is encrypted or not by attempting to create
     * a key from the encoded key material.
     *
     * @exception SSLException Thrown if the format of the encoded key is not
     * valid, if an implementation error occurs, or if it is not able to create
     * a complete keystore.
     */
    public void installPkcs8Key(byte[][] encodedCerts, byte[] encodedKey, char[] password)
        throws SSLException
    {
        PrivateKey privateKey = null;

        try
        {
            X509Certificate[] certs = CertificateConverter.parseCertificates(encodedCerts, certificateFactory);
            String algorithm = certs[0].getPublicKey().getAlgorithm();
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);

            try
            {
                // Tries the bytes as an unencrypted PKCS #8 key first.
                privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            }
            catch (InvalidKeySpecException e)
            {
                // Without a password, a key that does not parse cannot be recovered by decryption.
                if (password == null)
                {
                    throw new SSLException("Could not read private key.", e);
                }

                try
                {
                    // The key is probably encrypted so decrypt and try again
                    JSAFE_PrivateKey jk =
                        decryptPrivateKey(encodedKey, password);
                    // The decrypted key is exported again as BER and parsed by the provider's
                    // KeyFactory. That way the stored key is a JCE PrivateKey of the certificate's
                    // algorithm.
                    byte[][] encodedMaterials = jk.getKeyData(getKeyFormat(jk.getAlgorithm()));

                    privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedMaterials[0]));
                }
                catch (JSAFE_Exception e1)
                {
                    throw new SSLException("Could not read private key.", e1);
                }
                catch (InvalidKeySpecException e1)
                {
                    throw new SSLException("Could not read private key.", e1);
                }
            }

            // The pair is checked before storing, so a key that does not match its certificate
            // never reaches the key store.
            verifier.checkKeyPair(certs, privateKey, false);
            storeKeyEntry(privateKey, certs);
        }
        catch (Exception e)
        {
            // SSLExceptions thrown above are wrapped again here, so the caller's exception may
            // carry another SSLException as its cause.
            throw new SSLException(e);
        }
    }

    /**
     * The backing Java KeyStore
     * @return The contained KeyStore
     */
    KeyStore getKeyStore()
    {
        return keyStore;
    }
}
