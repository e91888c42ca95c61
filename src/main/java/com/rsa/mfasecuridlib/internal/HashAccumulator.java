package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC implementation
 */
public class HashAccumulator {

    /**
     * Tag used for debug printing
     */
    public static final String tag = "com.rsa.mfasecuridlib.internal.z2";
    public SecretKeySpec keySpec;

    /**
     * MAC instance
     */
    public Mac mac;

    /**
     * Constructor for HMAC class
     *
     * @param key   key for signature creation
     * @throws CryptoInitializationException if the MAC cannot be initialised
     */
    public HashAccumulator(byte[] key) throws CryptoInitializationException {

        // Always HMAC-SHA256 from the JSafe provider. Construct, call update any number of times,
        // then call doFinal.
        init(key, "HmacSHA256");
    }

    /**
     * Feeds data into the MAC
     *
     * @param data   the data
     * @throws InvalidParameterException
     * @throws CryptoInitializationException
     */
    public void update(byte[] data) throws CryptoInitializationException, InvalidParameterException {

        // reject null data
        if (data == null) {
            SecurIdHelper.logInfo(tag, "InvalidParameterException");
            // Null data uses code 2020, the same code as a missing key.
            throw new InvalidParameterException(2020);
        }

        try {
            mac.update(data);
            return;
        } catch (IllegalStateException e) {
            SecurIdHelper.logErrorWithCause(tag, "IllegalStateException", e);
            throw new CryptoInitializationException(2025);
        }
    }

    /**
     * Initializes MAC with key
     *
     * @param key   the key
     * @param algorithm algorithm used
     * @throws CryptoInitializationException
     */
    public final void init(byte[] key, String algorithm)
            throws CryptoInitializationException {

        // A null or empty key is rejected before the provider is looked up.
        if (key == null || key.length == 0) {
            SecurIdHelper.logInfo(tag, "CryptoInitializationException");
            throw new CryptoInitializationException(2020);
        }

        try {
            mac = Mac.getInstance(algorithm, CryptoProviders.getJsafeProvider());
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(tag, "NoSuchAlgorithmException", e);
            throw new CryptoInitializationException(2002);
        }

        try {
            keySpec = new SecretKeySpec(key, algorithm);
        } catch (IllegalArgumentException e) {
            SecurIdHelper.logErrorWithCause(tag, "IllegalArgumentException", e);
            throw new CryptoInitializationException(2028);
        }

        try {
            mac.init(keySpec);
        } catch (InvalidKeyException e) {
            SecurIdHelper.logErrorWithCause(tag, "IllegalStateException", e);
            throw new CryptoInitializationException(2027);
        }
    }

    /**
     * Finalize signature
     *
     * @return signature
     * @throws CryptoInitializationException
     */
    public byte[] doFinal() throws CryptoInitializationException {
        //the signature
        byte[] sig;

        try {
            // Mac.doFinal resets the MAC to its keyed state, so the same instance can start a new
            // hash.
            sig = mac.doFinal();
            return sig;
        } catch (IllegalStateException e) {
            SecurIdHelper.logErrorWithCause(tag, "IllegalStateException", e);
            throw new CryptoInitializationException(2025);
        }
    }
}
