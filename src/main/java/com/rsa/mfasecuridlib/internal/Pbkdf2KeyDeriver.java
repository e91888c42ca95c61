package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * It derive key by applying PBKDF2 key derivation algorithm
 * <br>
 * Defaults to {@link #iterationCount} = 50000
 * </br>
 */
public class  Pbkdf2KeyDeriver {

    /**
     * Every deriveKey call uses this count. A key derived with one count cannot be reproduced with
     * another, so changing the default changes every derived key.
     */
    public int iterationCount = 50000;

    public Pbkdf2KeyDeriver() {
    }

    public Pbkdf2KeyDeriver(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    /**
     * Derives keys from given passphrase and salt.
     *
     * @param passphrase The passphrase to encode and process using the PBKDF2 key derivation algorithm
     * @param salt       Salt for the key derivation
     * @param key_length Length of the key in bits
     * @return A byte array containing the encoded key
     * @throws CryptoException          On cryptographic error
     */
    public byte[] deriveKey(char[] passphrase, byte[] salt, int key_length)
            throws CryptoException {
        try {
            SecretKeyFactory f;
            // If the JSAFE provider lacks the algorithm, the default provider is asked for it
            // under its standard name.
            try {
				/* Provider throws NoSuchAlgorithmException */
                f = SecretKeyFactory.getInstance("PBKDF2WithSHA256", CryptoProviders.getJsafeProvider());
            } catch (NoSuchAlgorithmException nsae) {
                SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", nsae);
                // Fall back to using the default provider
                f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            }
            // key_length is in bits, so 256 yields a 32-byte array. A null or empty salt, or a
            // non-positive count or length, makes PBEKeySpec throw an unchecked exception, and
            // that exception passes through uncaught.
            final KeySpec spec =
                    new PBEKeySpec(passphrase, salt, iterationCount, key_length);
            final SecretKey s = f.generateSecret(spec);
            return s.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            // Reached when neither provider offers the algorithm. That case ends as
            // CryptoException 140, and a rejected key spec ends as 141.
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new CryptoException(140);
        } catch (InvalidKeySpecException e) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeySpecException", e);
            throw new CryptoException(141);
        }
    }
    
    public static final String TAG = "com.rsa.mfasecuridlib.internal.j2";

}
