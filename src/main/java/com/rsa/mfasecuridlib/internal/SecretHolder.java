package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

public class SecretHolder implements BytesProvider {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.i2";

    public CryptoProvider cryptoProvider;
    public byte[] encryptedSecret;
    public byte[] encryptedKey;
    public byte[] randomBlob;

    public SecretHolder(CryptoProvider cryptoProvider) {
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public byte[] getBytes() {
        byte[] rawSecret;
        try {
            rawSecret = decryptSecret();
        } catch (DecryptFailException e) {
            // Both "nothing stored" and a decrypt failure come back as null.
            rawSecret = null;
        }
        return rawSecret;
    }

    /**
     * Creates instance key from specified secret
     *
     * @param secret the source of the key
     * @return instance key
     * @throws EncryptFailException the digest could not be computed
     */
    public final byte[] deriveKey(byte[] secret) throws EncryptFailException {
        // The instance key is the first 16 of the 32 SHA-256 bytes.
        byte[] ikey = new byte[16];
        CryptoUtils cipher = new CryptoUtils();
        byte[] sha256;
        try {
            sha256 = cipher.sha256Digest(secret);
        } catch (InvalidParameterException e) {
            SecurIdHelper.logWarn(TAG, "InvalidParameterException");
            throw new EncryptFailException(e.getStatus());
        }
        System.arraycopy(sha256, 0, ikey, 0, ikey.length);
        return ikey;
    }

    /** Clean out all the sensitive information associated with the holder. */
    public void clearSecrets() {
        ((AesGcmCipher) cryptoProvider).secureWipe(encryptedSecret);
        ((AesGcmCipher) cryptoProvider).secureWipe(encryptedKey);
        // randomBlob is kept. With encryptedKey now null, the next setSecret creates a new session
        // key.
        encryptedSecret = null;
        encryptedKey = null;
    }

    /**
     * Encrypts the secret
     *
     * @param rawSecret
     *          the secret to be stored
     * @throws DecryptFailException
     * @throws EncryptFailException
     */
    public void setSecret(byte[] rawSecret) throws DecryptFailException,
            EncryptFailException {
        // A null secret is ignored and any previously stored secret stays.
        if (rawSecret != null) {
            encryptedSecret = ((AesGcmCipher) cryptoProvider).encrypt(rawSecret, deriveSessionKey());
        }
    }

    /**
     * Decrypts the secret
     *
     * @return plaintext secret
     */
    public byte[] decryptSecret() throws DecryptFailException {
        if (encryptedSecret == null) {
            return null;
        }
        byte[] secret;
        try {
            secret = ((AesGcmCipher) cryptoProvider).decrypt(encryptedSecret, deriveSessionKey());
        } catch (EncryptFailException e) {
            SecurIdHelper.logWarn(TAG, "EncryptFailException");
            throw new DecryptFailException(e.getMessage(), e.getStatus());
        }
        return secret;
    }

    public final byte[] deriveSessionKey() throws DecryptFailException, EncryptFailException {
        byte[] sessionKey;
        // The session key is created once. After that, encryptedKey and randomBlob must stay
        // paired, since the key can only be recovered with the blob it was wrapped under.
        if (encryptedKey == null) {
            // generate random secret
            randomBlob = new byte[401];
            ((AesGcmCipher) cryptoProvider).wipeViaMemoryWiper(randomBlob);

            // generate random symmetric key
            sessionKey = new byte[16];
            ((AesGcmCipher) cryptoProvider).wipeViaMemoryWiper(sessionKey);

            // encrypt random key using randomBlob and derived key
            byte[] derivedKey = deriveKey(randomBlob);
            encryptedKey = ((AesGcmCipher) cryptoProvider).encrypt(sessionKey, derivedKey);
        } else {
            byte[] derivedKey = deriveKey(randomBlob);
            sessionKey = ((AesGcmCipher) cryptoProvider).decrypt(encryptedKey, derivedKey);
        }
        return sessionKey;
    }
}
