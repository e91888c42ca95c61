/*
 * Wraps a pair of JCE ciphers for raw AES in ECB mode with no padding, one set up to encrypt and
 * one to decrypt. The constructor gets both from the named provider, init must then load a 16-byte
 * key from a larger buffer, and only after that can encrypt be used. Security exceptions in each
 * of these steps are logged rather than thrown.
 */
package com.rsa.mfasecuridlib.internal;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class AesEcbCipher2 {
    public Cipher encryptCipher = null;
    public Cipher decryptCipher = null;

    public AesEcbCipher2() {

        String aesCipher = "AES/ECB/NoPadding";
        try {
            this.encryptCipher = Cipher.getInstance(aesCipher, "JsafeJCE");
            this.decryptCipher = Cipher.getInstance(aesCipher, "JsafeJCE");
        } catch (final GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "GeneralSecurityException", e);
        }

    }

    /**
     * Takes the 16 bytes starting at offset as an AES-128 key and loads it into both ciphers. For
     * example, offset 16 in a 32-byte buffer uses bytes 16 to 31. A buffer shorter than offset +
     * 16 makes arraycopy throw, and that exception is not caught here.
     */
    public void init(byte[] keyValue, int offset) {
        final int keySizeBytes = 128 / 8;

        // Get the desired segment of the key
        final byte[] encryptionKey = new byte[keySizeBytes];
        java.lang.System
                .arraycopy(keyValue, offset, encryptionKey, 0, keySizeBytes);

        try {
            this.encryptCipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("AES", "JsafeJCE").generateSecret(
                            new SecretKeySpec(encryptionKey, "AES")));
            this.decryptCipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("AES", "JsafeJCE").generateSecret(
                            new SecretKeySpec(encryptionKey, "AES")));
        } catch (final GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "GeneralSecurityException", e);
        }
    }

    /**
     * Encrypts all of the first array and copies the ciphertext into the second, cut to the second
     * array's length, then returns the number of bytes copied, or 0 on failure. With no padding
     * the input must be a multiple of 16 bytes: 32 bytes give 32 of output, while 20 bytes fail in
     * doFinal and return 0.
     */
    public int encrypt(byte[] output, byte[] input) {
        final byte[] result = new byte[this.encryptCipher.getOutputSize(output.length)];
        try {
            int outputSize = this.encryptCipher.update(output, 0, output.length, result,
                    0);
            // doFinal writes whatever is left after the bytes that update produced; for
            // block-aligned input it adds nothing.
            this.encryptCipher.doFinal(result, outputSize);
        } catch (final GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "GeneralSecurityException", e);
            return 0;
        }
        final int length = Math.min(result.length, input.length);
        java.lang.System.arraycopy(result, 0, input, 0, length);
        return length;
    }

    public static final String TAG = "com.rsa.mfasecuridlib.internal.z9";
}
