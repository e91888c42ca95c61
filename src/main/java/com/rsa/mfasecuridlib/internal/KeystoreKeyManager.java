/*
 * Loads a secret key from the Android keystore by alias and creates it when it is absent.
 * getOrCreateKey chooses between a 128-bit AES-GCM key for encryption and decryption and an
 * HMAC-SHA256 signing key, and turns each checked keystore or generator exception into a
 * DecryptFailException with its own code.
 */
package com.rsa.mfasecuridlib.internal;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import com.rsa.mfasecuridlib.exception.DecryptFailException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeystoreKeyManager {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.m2";

    public SecretKey generateAesKey(String keyAlias, boolean invalidatedByBiometricEnrollment) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 is KeyProperties encrypt (1) plus decrypt (2); the flag passed in sets whether
        // user authentication is required before the key can be used.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(128).setUserAuthenticationRequired(invalidatedByBiometricEnrollment).build();
        keyGenerator.init(keyGenParameterSpec);
        return keyGenerator.generateKey();
    }

    public SecretKey generateHmacKey(String keyAlias, boolean invalidatedByBiometricEnrollment) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
        // Purpose 4 is KeyProperties sign, so this key is used for HMAC only; its size is left to
        // the generator's default.
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, 4).setUserAuthenticationRequired(invalidatedByBiometricEnrollment).build());
        return keyGenerator.generateKey();
    }

    public SecretKey loadKeyFromKeystore(String keyAlias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, here with a null parameter, before use; getKey
        // returns null for an unknown alias, which the caller treats as a request to create the
        // key.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    public final SecretKey getOrCreateKey(String keyAlias, boolean invalidate, boolean wantHardwareBacked) throws DecryptFailException {
        int i = Build.VERSION.SDK_INT;
        try {
            SecretKey key = loadKeyFromKeystore(keyAlias);
            if (key == null) {
                SecurIdHelper.logInfo(TAG, "getHWKey", "Hardware backed keystore has to be generated " + wantHardwareBacked);
                // wantHardwareBacked true yields the HMAC key and false the AES key; a key is
                // generated only when none is stored under the alias, so later calls reuse the
                // stored key whatever flags they pass.
                key = wantHardwareBacked ? generateHmacKey(keyAlias, invalidate) : generateAesKey(keyAlias, invalidate);
            }
            return key;
        } catch (IOException exception) {
            SecurIdHelper.logErrorWithCause(TAG, "IOException", exception);
            throw new DecryptFailException(130);
        } catch (CertificateException exception2) {
            SecurIdHelper.logErrorWithCause(TAG, "CertificateException", exception2);
            throw new DecryptFailException(131);
        } catch (NoSuchAlgorithmException exception3) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", exception3);
            throw new DecryptFailException(132);
        } catch (UnrecoverableKeyException exception4) {
            SecurIdHelper.logErrorWithCause(TAG, "UnrecoverableKeyException", exception4);
            throw new DecryptFailException(133);
        } catch (KeyStoreException exception5) {
            SecurIdHelper.logErrorWithCause(TAG, "KeyStoreException", exception5);
            throw new DecryptFailException(134);
        } catch (InvalidAlgorithmParameterException exception6) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidAlgorithmParameterException", exception6);
            throw new DecryptFailException(135);
        } catch (NoSuchProviderException exception7) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchProviderException", exception7);
            throw new DecryptFailException(136);
        }
    }
}
