/*
 * Keeps one key only in encrypted form, using a static AesGcmCipher provider shared by all
 * instances. setProvider must run before construction, otherwise encryptKey stores nothing. On
 * first use, prepareKeyMaterial creates a 16-byte per-instance key and keeps it in sessionKey,
 * encrypted under the first 16 bytes of the SHA-256 of keyMaterial. Later calls decrypt sessionKey
 * to recover that key. encryptKey and getDecryptedKey use the recovered key to encrypt and decrypt
 * encryptedKey. getBytes exposes the plaintext and returns null on any failure.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class SecureKeyHolder implements BytesProvider {

    public byte[] encryptedKey;
    /**
     * Stays null until the first prepareKeyMaterial call with a provider set. Whether it is null
     * decides between creating a key and recovering one.
     */
    public byte[] sessionKey;
    /**
     * 401-byte array whose hash supplies the key for sessionKey. It must not change between the
     * call that sets sessionKey and the later calls that decrypt it.
     */
    public byte[] keyMaterial;

    public SecureKeyHolder(byte[] unsecuredBytes)
            throws EncryptFailException, InvalidParameterException {
        encryptKey(unsecuredBytes);
    }

    /**
     * Shared by all instances. It must be an AesGcmCipher at runtime, or every cast in this class
     * throws ClassCastException.
     */
    public static MfaMarker cryptoProvider;

    public static void setProvider(MfaMarker cryptoProvider) {
        SecureKeyHolder.cryptoProvider = cryptoProvider;
    }

    /**
     * Overwrites the array with 0x00, then with 0xFF, and then passes it to the provider's
     * wipeViaMemoryWiper when a provider is set. A null array is ignored.
     */
    public static void destroyBytes(byte[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = (byte) 0;
            }
        }

        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = (byte) 0xFF;
            }
        }

        if (array != null && cryptoProvider != null) {
            ((AesGcmCipher) cryptoProvider).wipeViaMemoryWiper(array);
        }
    }

    /**
     * Does the same two passes as destroyBytes without using the provider, so afterwards every
     * byte is 0xFF.
     */
    public static void clearBytes(byte[] array) {
        // Overwrite the array with zeros.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0x00;
            }
        }
        // Overwrite the array with 0xFF.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = (byte) 0xFF;
            }
        }
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = null;
        try {
            bytes = getDecryptedKey();
        } catch (DecryptFailException | InvalidParameterException e) {
            // null is returned when the key cannot be decrypted
        }
        return bytes;
    }

    /**
     * After wipe, getDecryptedKey returns null because encryptedKey is null. A later encryptKey
     * call creates a new sessionKey and keyMaterial because sessionKey is null.
     */
    public void wipe() {
        destroyBytes(encryptedKey);
        destroyBytes(sessionKey);
        encryptedKey = null;
        sessionKey = null;
    }

    /**
     * Returns null when nothing was encrypted or no provider is set. Library exceptions are
     * translated into the securidlib types, and an EncryptFailException from prepareKeyMaterial
     * becomes a DecryptFailException without a message.
     */
    public byte[] getDecryptedKey() throws DecryptFailException, InvalidParameterException {
        try {
            if (encryptedKey == null || cryptoProvider == null) {
                return null;
            }

            byte[] key = prepareKeyMaterial();

            try {
                return ((AesGcmCipher) SecureKeyHolder.cryptoProvider).decrypt(encryptedKey, key);
            } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
                throw new DecryptFailException(e.getMessage());
            }
        } catch (EncryptFailException e) {
            throw new DecryptFailException();
        }
    }

    /**
     * Hashes data with SHA-256 and keeps the first 16 of the 32 digest bytes. For example, the
     * 401-byte keyMaterial gives a 16-byte AES key.
     */
    public byte[] deriveKeyBlock(byte[] data)
            throws EncryptFailException, InvalidParameterException {
        byte[] keySpecification = new byte[16];
        CryptoUtils util = new CryptoUtils();
        byte[] digest = null;
        try {
            digest = util.sha256Digest(data);
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
            throw new EncryptFailException();
        }
        System.arraycopy(digest, 0, keySpecification, 0, keySpecification.length);

        return keySpecification;
    }

    /**
     * A null key or a missing provider returns early and leaves encryptedKey as it was.
     */
    public final void encryptKey(byte[] unsecuredKey)
            throws EncryptFailException, InvalidParameterException {
        try {
            if (unsecuredKey == null || cryptoProvider == null) {
                return;
            }

            byte[] key = prepareKeyMaterial();

            try {
                encryptedKey = ((AesGcmCipher) SecureKeyHolder.cryptoProvider).encrypt(unsecuredKey, key);
            } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
                throw new EncryptFailException(e.getMessage());
            }
        } catch (DecryptFailException e) {
            throw new EncryptFailException();
        }
    }

    /**
     * Returns the 16-byte per-instance key. The first call creates it and stores it encrypted in
     * sessionKey. Later calls decrypt sessionKey under the same derived block.
     */
    public final byte[] prepareKeyMaterial()
            throws DecryptFailException, EncryptFailException, InvalidParameterException {
        try {
            byte[] key = null;
            if (sessionKey == null) {
                if (cryptoProvider != null) {

                    keyMaterial = new byte[401];
                    ((AesGcmCipher) cryptoProvider).wipeViaMemoryWiper(keyMaterial);

                    byte[] data = new byte[16];
                    ((AesGcmCipher) cryptoProvider).wipeViaMemoryWiper(data);

                    // The new key is stored encrypted, but on this first call it is returned as
                    // plaintext data. No decryption round trip is needed.
                    sessionKey = ((AesGcmCipher) cryptoProvider).encrypt(data, deriveKeyBlock(keyMaterial));
                    key = data;
                }
            } else {
                key = ((AesGcmCipher) cryptoProvider).decrypt(sessionKey, deriveKeyBlock(keyMaterial));
            }
            return key;
        } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
            throw new EncryptFailException(e.getMessage());
        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            throw new DecryptFailException(e.getMessage());
        }
    }
}
