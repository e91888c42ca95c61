/*
 * Keeps a 16-byte secret in two wrapped forms: encrypted with AES-GCM under an Android Keystore
 * key (record slot 5, IV in slot 6) and wrapped by keyWrapper under a key derived from an app or
 * PIN secret (slot 7). activate creates and stores both forms, getSeedKey and getPinKey each
 * recover the secret from one of them, and deactivate deletes the records and the biometric
 * Keystore entry. loadSeedKey picks the Keystore key per KeyType and falls back to
 * AndroidKeyProvider for Seed. All records live in storage.cryptoKeyStore and are looked up by
 * slot number.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.MfaException;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Manages cryptographic key storage and retrieval for the SecurID library.
 * Handles PIN-derived keys, seed keys, and biometric/keystore-backed keys.
 */
public class SecureKeyStore {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.g2";
    public final Context context;
    public final SettingsAccessor keySource;
    public final DataStore storage;
    /**
     * Receives each key derived in wrapAndSaveKey before that array is wiped.
     */
    public final SecretHolder keyCache;
    public final AesGcmCipher keyWrapper;

    /**
     * Identifies the type of key being managed.
     * <ul>
     *   <li>{@code Seed} – Android Keystore seed key</li>
     *   <li>{@code Bio} – biometric-bound Android Keystore key</li>
     *   <li>{@code Pin} – PIN-derived encryption key</li>
     * </ul>
     */
    public enum KeyType {
        Seed,
        Bio,
        Pin
    }

    public SecureKeyStore(Context context, DataStore demSettings) {
        this.context = context;
        this.storage = demSettings;
        this.keyWrapper = new AesGcmCipher();
        this.keySource = new SettingsAccessor(demSettings);
        this.keyCache = new SecretHolder(new CryptoProvider2());
    }

    public final int getKeySlot(KeyType keyType) {
        int i5;
        // Depends on the declaration order Seed, Bio, Pin; Bio shares slot 5 with Seed, so records
        // written for either type land in the same slot, and Pin uses 7. Slot 6 is never returned
        // here; it is used directly for the GCM IV.
        switch (keyType.ordinal()) {
            case 0:
                i5 = 5;
                break;
            case 1:
            default:
                i5 = 5;
                break;
            case 2:
                i5 = 7;
                break;
        }
        return i5;
    }

    public void deactivate() {
        SecurIdHelper.logVerbose(TAG, "deactivate", "start");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is required before the AndroidKeyStore can be queried or changed.
            keyStore.load(null);
            keyStore.deleteEntry("com.rsa.mfasecurid.cas.bio.seed");
        } catch (Exception e2) {
            SecurIdHelper.logErrorWithCause(KeystoreKeyManager.TAG, "deleteCasBioSeedKey", e2);
        }
        // Record deletion runs even when the Keystore delete failed, since that failure is only
        // logged.
        this.storage.cryptoKeyStore.deleteByType(7);
        this.storage.cryptoKeyStore.deleteByType(6);
        this.storage.cryptoKeyStore.deleteByType(5);
    }

    public void activate(byte[] appKey) throws MfaException {
        SecurIdHelper.logVerbose(TAG, "activate", "start");
        byte[] random = new byte[16];
        // The array goes through wipeSecret before it is stored and through overwriteWithPattern
        // in finally, so it is overwritten whether storing succeeds or fails.
        this.keyWrapper.wipeSecret(random);
        try {
            try {
                storeKey(random, KeyType.Seed);
                // The same bytes are wrapped under the key derived from appKey, giving the second
                // copy that getPinKey unwraps.
                wrapAndSaveKey(random, appKey);
            } catch (Exception e) {
                SecurIdHelper.logErrorWithCause(TAG, "activate", e);
                // A failure in either store step is reported as 2400 and skips the Bio key step
                // below.
                throw new MfaException(2400);
            }
        } finally {
            this.keyWrapper.overwriteWithPattern(random);
        }
        // Called for its side effect of creating or fetching the biometric-bound Keystore key; the
        // returned key is not used here.
        loadSeedKey(KeyType.Bio);
    }

    public final void storeKey(byte[] key, KeyType keyType) throws DecryptFailException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey secretKey = loadSeedKey(keyType);
        // No IV is supplied in encrypt mode (1), so the cipher generates one; it is read back with
        // getIV and must be stored because decryption needs it.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, secretKey);
        byte[] doFinal = cipher.doFinal(key);
        byte[] iv = cipher.getIV();
        int slot = getKeySlot(keyType);
        KeyValueRecord loadSetting = this.storage.cryptoKeyStore.getToken(slot);
        KeyValueRecord ivSetting = this.storage.cryptoKeyStore.getToken(6);
        // When records for both the slot and slot 6 exist, their identifiers are replaced in
        // place; if only one of the two exists, a fresh pair is added.
        if (loadSetting != null && ivSetting != null) {
            loadSetting.identifier = Base64.encodeToString(doFinal, Base64.NO_WRAP);
            ivSetting.identifier = Base64.encodeToString(iv, Base64.NO_WRAP);
            return;
        }
        KeyValueRecord pinSetting = new KeyValueRecord();
        // rounds carries the slot number that getToken and deleteByType use to find records.
        pinSetting.rounds = slot;
        pinSetting.windowSize = 1;
        pinSetting.identifier = Base64.encodeToString(doFinal, Base64.NO_WRAP);
        KeyValueRecord pinKeySetting = new KeyValueRecord();
        pinKeySetting.rounds = 6;
        pinKeySetting.windowSize = 1;
        pinKeySetting.identifier = Base64.encodeToString(iv, Base64.NO_WRAP);
        this.storage.cryptoKeyStore.addTokens(pinSetting, pinKeySetting);
    }

    public final void wrapAndSaveKey(byte[] key, byte[] buffer)
            throws DecryptFailException, EncryptFailException {
        SecurIdHelper.logVerbose(TAG, "wrapAndSaveKey", "start");
        String pinStr = SecurIdHelper.bytesToUtf8String(buffer);
        // The secret is passed both as a UTF-8 string and as raw bytes, with the fixed value from
        // getKeyVersion; getPinKey derives the same key from the same bytes.
        byte[] pinKey = this.keyWrapper.deriveKey(pinStr, buffer, getKeyVersion());
        byte[] wrappedKey = this.keyWrapper.encrypt(key, pinKey);

        // The derived key is cached before secureWipe is applied to the same array.
        this.keyCache.setSecret(pinKey);
        this.keyWrapper.secureWipe(pinKey);

        int slot = getKeySlot(KeyType.Pin);
        KeyValueRecord wrappedKeySetting =
                this.storage.cryptoKeyStore.getToken(slot);

        // Same replace-in-place or add pattern as storeKey, for slot 7 alone.
        if (wrappedKeySetting != null) {
            wrappedKeySetting.identifier = Base64.encodeToString(wrappedKey, Base64.NO_WRAP);
            return;
        }

        wrappedKeySetting = new KeyValueRecord();
        wrappedKeySetting.rounds = slot;
        wrappedKeySetting.windowSize = 1;
        wrappedKeySetting.identifier = Base64.encodeToString(wrappedKey, Base64.NO_WRAP);
        this.storage.cryptoKeyStore.addToken(wrappedKeySetting);
    }

    public boolean verifyBiometric(BiometricPrompt.CryptoObject cryptoObject) throws MfaException {
        if (cryptoObject == null) {
            return false;
        }
        Mac mac = cryptoObject.getMac();
        if (mac == null) {
            return false;
        }
        try {
            // Computes a MAC over 16 zero bytes as a check; returns true when it completes, and
            // any exception becomes 2402.
            return mac.doFinal(new byte[16]) != null;
        } catch (Exception e) {
            throw new MfaException(2402);
        }
    }

    public final int getKeyVersion() {
        int i5 = Build.VERSION.SDK_INT;
        // Always 50000 whatever the SDK level; wrap and unwrap must pass the same value or the
        // derived keys differ.
        return 50000;
    }


    // Loads the appropriate wrapping key based on type (Seed or Bio); null for other types
    public final SecretKey loadSeedKey(KeyType keyType) throws DecryptFailException {
        try {
            KeystoreKeyManager keyManager = new KeystoreKeyManager();

            // Choose key based on type
            switch (keyType) {
                // The two boolean arguments are false for the seed alias and true for the bio
                // alias.
                case Seed:
                    // Create or retrieve persistent seed key
                    return keyManager.getOrCreateKey("com.rsa.mfasecurid.cas.seed", false, false);
                case Bio:
                    // Create or retrieve biometric-protected key
                    return keyManager.getOrCreateKey("com.rsa.mfasecurid.cas.bio.seed", true, true);
                default:
                    // Pin has no Keystore key, so it yields null.
                    return null;
            }
        } catch (DecryptFailException keystoreError) {
            // Fallback to alternative key storage method
            AndroidKeyProvider androidKeyProvider = new AndroidKeyProvider(this.context);
            try {
                switch (keyType) {
                    // The fallback covers Seed alone; Bio also yields null when the Keystore call
                    // fails.
                    case Seed:
                        // Create or retrieve seed key as fallback
                        return androidKeyProvider.createSecretKey();
                    default:
                        // No fallback for other key types
                        return null;
                }
            } catch (CryptoException cryptoEx) {
                SecurIdHelper.logErrorWithCause(TAG, "CryptoException", cryptoEx);
                // The CryptoException status is kept as the DecryptFailException code.
                throw new DecryptFailException(cryptoEx.getStatus());
            }
        }
    }

    // Unwraps the stored key with the PIN-derived key
    public synchronized byte[] getPinKey(byte[] spin) throws DecryptFailException {
        // Derived from the same inputs as in wrapAndSaveKey, so the same PIN bytes give the same
        // unwrapping key.
        byte[] secret = this.keyWrapper.deriveKey(SecurIdHelper.bytesToUtf8String(spin), spin, getKeyVersion());
        if (secret == null) {
            SecurIdHelper.logWarn(TAG, "getKey", "pin key is null");
            throw new DecryptFailException(2404);
        }
        int slot = getKeySlot(KeyType.Pin);
        KeyValueRecord loadSetting = this.storage.cryptoKeyStore.getToken(slot);
        try {
            if (loadSetting != null) {
                String str = loadSetting.identifier;
                if (str != null) {
                    byte[] decodeBase64 = Base64Codec.decodeBase64(str);
                    return this.keyWrapper.decrypt(decodeBase64, secret);
                }
            }
            // This 2403 is caught by the generic handler below, so a missing record also reaches
            // the caller as 2404.
            throw new DecryptFailException(2403);
        } catch (Exception e3) {
            SecurIdHelper.logErrorWithCause(TAG, "getKey by pin", e3);
            throw new DecryptFailException(2404);
        } finally {
            // Runs on every path, wiping the derived key after success or failure.
            this.keyWrapper.secureWipe(secret);
        }
    }

    /**
     * Retrieves the stored seed key, decrypting it with the Android Keystore key.
     *
     * @return Decrypted seed key bytes
     * @throws DecryptFailException If decryption fails or key is missing
     */
    public synchronized byte[] getSeedKey() throws DecryptFailException {
        KeyType keyType = KeyType.Seed;
        int sdkInt = Build.VERSION.SDK_INT;
        // Called outside the try, so its own DecryptFailException codes pass through unchanged
        // instead of becoming 2404.
        SecretKey loadSeedKey = loadSeedKey(keyType);
        try {
            int slot = getKeySlot(keyType);
            KeyValueRecord keySetting = this.storage.cryptoKeyStore.getToken(slot);
            KeyValueRecord ivSetting = this.storage.cryptoKeyStore.getToken(6);
            if (keySetting == null || ivSetting == null || keySetting.identifier == null || ivSetting.identifier == null) {
                SecurIdHelper.logWarn(TAG, "getKey", "key and iv is null");
                throw new DecryptFailException(2403);
            }
            byte[] decodeBase64 = Base64Codec.decodeBase64(keySetting.identifier);
            byte[] decodeBase642 = Base64Codec.decodeBase64(ivSetting.identifier);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE; 128 is the GCM tag length in bits and the IV is the
            // one storeKey saved in slot 6.
            cipher.init(2, loadSeedKey, new GCMParameterSpec(128, decodeBase642));
            return cipher.doFinal(decodeBase64);
        } catch (Exception e3) {
            SecurIdHelper.logErrorWithCause(TAG, "getKey by key type", e3);
            // Also covers a missing key or IV record, since the 2403 thrown above is caught here.
            throw new DecryptFailException(2404);
        }
    }
}
