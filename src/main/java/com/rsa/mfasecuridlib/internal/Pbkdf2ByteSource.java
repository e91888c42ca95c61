package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;

/**
 * Turns a device ID into key bytes with PBKDF2, the alternative to KeyDeriver chosen by the
 * "PBKDF" biometric key setting. The ID, upper-cased, is both the passphrase and the salt; the
 * result is 16 bytes, as from KeyDeriver. Null is returned when the derivation fails.
 */
public class Pbkdf2ByteSource implements ByteSource {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.k2";

    @Override
    public byte[] readBytes(String s) {
        String id = s.toUpperCase();
        try {
            return new Pbkdf2KeyDeriver().deriveKey(id.toCharArray(), id.getBytes(), 128);
        } catch (CryptoException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoException", e);
            return null;
        }
    }
}
