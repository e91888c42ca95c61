/*
 * Keeps two 16-byte secrets, Master and Token, encrypted at rest and returns their plaintext on
 * request. Each secret is encrypted with AES/GCM under a per-type key from loadKeystoreKey and may
 * be wrapped again with the password key from PasswordKeyManager. The Base64 ciphertext and IV are
 * saved as records in dataStore.cryptoKeyStore, and SettingsAccessor flags record whether the
 * password layer was applied. The constructor creates or checks both keys, decryptKey reverses
 * storeEncryptedKey, and updatePassword re-encrypts both keys around a password change.
 * updatePassword, getMasterKey and getTokenKey synchronize on this instance, while
 * storeEncryptedKey, decryptKey and initKey take no lock of their own.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidPasswordException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyManager2 {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.e2";
    public final Context context;
    public final DataStore dataStore;
    public final AesGcmCipher cipherHelper;
    /**
     * Holds per-type state. Flags 2 and 4 record whether the password layer is applied for Master
     * and Token, and values 1 and 3 mark each key as created.
     */
    public final SettingsAccessor keyState;
    /**
     * Supplies the password key. getPasswordKey is called afresh on every store and decrypt, and
     * each non-empty copy is overwritten after use.
     */
    public final PasswordKeyManager passwordStore;

    /**
     * Master is set up before Token. A failure in either propagates, so no instance exists with
     * only one key ready.
     */
    public KeyManager2(Context context, PasswordKeyManager passwordLock, DataStore dataStore) throws DecryptFailException, EncryptFailException {
        this.context = context;
        this.passwordStore =  passwordLock;
        this.dataStore = dataStore;
        this.cipherHelper = new AesGcmCipher();
        this.keyState = new SettingsAccessor(dataStore);
        initKey(KeyType.Master);
        initKey(KeyType.Token);
    }

    /**
     * oldPassword is checked only by passwordStore. Both keys are first decrypted with the
     * password key held before the change, and after updatePasswordKey they are stored again,
     * which picks up the new password key. Decrypting after the change would apply the new key to
     * data wrapped with the old one.
     */
    public void updatePassword(String oldPassword, String newPassword) throws DecryptFailException, EncryptFailException, InvalidPasswordException {
        synchronized (this) {
            SecurIdHelper.logVerbose(TAG, "updatePasswordKey", "update password key");
            byte[] tokenKey = null;
            byte[] masterKey = null;
            try {
                // These inner blocks reenter the monitor this method already holds, so they add no
                // further locking.
                synchronized (this) {
                    tokenKey = decryptKey(KeyType.Token);
                }
                synchronized (this) {
                    masterKey = decryptKey(KeyType.Master);
                }
                passwordStore.updatePasswordKey(oldPassword, newPassword);
                storeEncryptedKey(tokenKey, KeyType.Token);
                storeEncryptedKey(masterKey, KeyType.Master);
                // Both plaintext copies are wiped here on success, and in the catch block on any
                // failure, which then rethrows the original throwable.
                cipherHelper.secureWipe(tokenKey);
                cipherHelper.secureWipe(masterKey);
            } catch (Throwable th) {
                cipherHelper.secureWipe(tokenKey);
                cipherHelper.secureWipe(masterKey);
                throw th;
            }
        }
    }

    /**
     * Encrypts a plaintext key for storage: GCM under the alias key, an optional password layer,
     * then Base64 into the ciphertext and IV records. The caller keeps unencryptedKey and must
     * wipe it; this method leaves it untouched.
     */
    public final void storeEncryptedKey(byte[] unencryptedKey, KeyType keyType) throws DecryptFailException, EncryptFailException {
        SecretKey key = loadKeystoreKey(keyType);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE. Given no parameters, GCM picks a fresh IV, which
            // getIV returns so it can be stored alongside the ciphertext.
            cipher.init(1, key);
            byte[] encryptedKey = cipher.doFinal(unencryptedKey);
            byte[] ivKey = cipher.getIV();
            byte[] passwordKey = passwordStore.getPasswordKey();
            boolean usePasswordKey = false;
            // An absent or empty password key leaves the GCM output as it is. Otherwise the output
            // is wrapped a second time by cipherHelper and the flag is set to true, so decryptKey
            // knows to unwrap it first.
            if (passwordKey != null && passwordKey.length > 0) {
                encryptedKey = cipherHelper.encrypt(encryptedKey, passwordKey);
                cipherHelper.secureWipe(passwordKey);
                usePasswordKey = true;
            }
            // Ids per type: Master uses flag 2, ciphertext record 1 and IV record 2, while Token
            // uses flag 4 and records 3 and 4. decryptKey repeats this mapping, so the two must
            // change together.
            int flagID = 2;
            switch (keyType) {
                case Master:
                    flagID = 2;
                    break;
                case Token:
                    flagID = 4;
                    break;
            }
            int keyID = 1;
            switch (keyType) {
                case Master:
                    keyID = 1;
                    break;
                case Token:
                    keyID = 3;
                    break;
            }
            int ivKeyID = 2;
            switch (keyType) {
                case Master:
                    ivKeyID = 2;
                    break;
                case Token:
                    ivKeyID = 4;
                    break;
            }
            this.keyState.setFlag(flagID, usePasswordKey);
            KeyValueRecord encryptedKeyRecord = dataStore.cryptoKeyStore.getToken(keyID);
            KeyValueRecord ivKeyRecord = dataStore.cryptoKeyStore.getToken(ivKeyID);
            // If either record is missing, both are created fresh, with rounds holding the record
            // id and windowSize set to 1, and added together. Otherwise both existing records are
            // updated in place.
            if (encryptedKeyRecord == null || ivKeyRecord == null) {
                encryptedKeyRecord = new KeyValueRecord();
                encryptedKeyRecord.rounds = keyID;
                encryptedKeyRecord.windowSize = 1;
                encryptedKeyRecord.identifier = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
                ivKeyRecord = new KeyValueRecord();
                ivKeyRecord.rounds = ivKeyID;
                ivKeyRecord.windowSize = 1;
                ivKeyRecord.identifier = Base64.encodeToString(ivKey, Base64.NO_WRAP);
                dataStore.cryptoKeyStore.addTokens(encryptedKeyRecord, ivKeyRecord);
                return;
            }
            encryptedKeyRecord.identifier = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
            ivKeyRecord.identifier = Base64.encodeToString(ivKey, Base64.NO_WRAP);
            dataStore.cryptoKeyStore.update(encryptedKeyRecord, ivKeyRecord);
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", e);
            throw new DecryptFailException(110);
        } catch (NoSuchAlgorithmException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e2);
            throw new DecryptFailException(111);
        } catch (BadPaddingException e3) {
            SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", e3);
            throw new DecryptFailException(112);
        } catch (IllegalBlockSizeException e4) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", e4);
            throw new DecryptFailException(113);
        } catch (InvalidKeyException e5) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e5);
            throw new DecryptFailException(114);
        } catch (GeneralSecurityException e6) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e6);
            throw new DecryptFailException(115);
        }
    }

    /**
     * Returns a fresh plaintext copy of the Master key. Nothing here wipes it afterwards, so the
     * caller is left holding the secret.
     */
    public synchronized byte[] getMasterKey() throws DecryptFailException {
        return decryptKey(KeyType.Master);
    }

    /**
     * Reverses storeEncryptedKey and returns a new plaintext array that the caller owns. With no
     * records stored yet it throws status 116, so initKey must have stored a key first.
     */
    public final byte[] decryptKey(KeyType keyType) throws DecryptFailException {
        int sdkVersion = Build.VERSION.SDK_INT;
        SecretKey key = loadKeystoreKey(keyType);
        try {
            // These are the same ids as in storeEncryptedKey. The flag tells whether the stored
            // ciphertext carries the extra password layer.
            int flagID = 2;
            switch (keyType) {
                case Master:
                    flagID = 2;
                    break;
                case Token:
                    flagID = 4;
                    break;
            }
            int keyID = 1;
            switch (keyType) {
                case Master:
                    keyID = 1;
                    break;
                case Token:
                    keyID = 3;
                    break;
            }
            int ivKeyID = 2;
            switch (keyType) {
                case Master:
                    ivKeyID = 2;
                    break;
                case Token:
                    ivKeyID = 4;
                    break;
            }
            KeyValueRecord encryptedKeyRecord = dataStore.cryptoKeyStore.getToken(keyID);
            KeyValueRecord ivKeyRecord = dataStore.cryptoKeyStore.getToken(ivKeyID);
            // Both records and both identifiers must be present; otherwise execution falls through
            // to the status 116 failure below.
            if (encryptedKeyRecord != null && ivKeyRecord != null) {
                String encodedKey = encryptedKeyRecord.identifier;
                if (encodedKey != null && ivKeyRecord.identifier != null) {
                    byte[] encryptedKey = Base64Util.decode(encodedKey);
                    byte[] ivKey = Base64Util.decode(ivKeyRecord.identifier);
                    byte[] passwordKey = passwordStore.getPasswordKey();
                    byte[] decryptedKey;
                    // There are three paths. With a password key and the flag set, the password
                    // layer is removed and then GCM decrypts. With a password key and the flag
                    // unset, the key is migrated. Without a password key, GCM decrypts directly.
                    if (passwordKey != null && passwordKey.length > 0) {
                        if (!this.keyState.getFlag(flagID)) {
                            // Stored without the password: decrypt, then store again under the password key
                            SecurIdHelper.logInfo(TAG, "getKey", "retrieve key: password not set");
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length and the stored
                            // IV must match what the encryption in storeEncryptedKey produced.
                            cipher.init(2, key, new GCMParameterSpec(128, ivKey));
                            decryptedKey = cipher.doFinal(encryptedKey);
                            // Storing again while a password key exists wraps the key and sets the
                            // flag, so later calls take the password path.
                            storeEncryptedKey(decryptedKey, keyType);
                        } else {
                            SecurIdHelper.logInfo(TAG, "getKey", "retrieve key: password is set");
                            byte[] unwrappedKey = cipherHelper.decrypt(encryptedKey, passwordKey);
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(2, key, new GCMParameterSpec(128, ivKey));
                            decryptedKey = cipher.doFinal(unwrappedKey);
                        }
                        // This copy of the password key is overwritten on both password paths. The
                        // re-store call fetches and wipes its own copy.
                        cipherHelper.overwriteWithPattern(passwordKey);
                    } else {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(2, key, new GCMParameterSpec(128, ivKey));
                        decryptedKey = cipher.doFinal(encryptedKey);
                    }
                    return decryptedKey;
                }
            }
            // Reached when a record or its identifier is missing.
            SecurIdHelper.logWarn(TAG, "getKey", "key and iv is null");
            throw new DecryptFailException(116);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new DecryptFailException(117);
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", e);
            throw new DecryptFailException(118);
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", e);
            throw new DecryptFailException(119);
        } catch (InvalidKeyException e) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e);
            throw new DecryptFailException(120);
        } catch (IllegalBlockSizeException e) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", e);
            throw new DecryptFailException(121);
        } catch (InvalidAlgorithmParameterException e) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidAlgorithmParameterException", e);
            throw new DecryptFailException(122);
        } catch (DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException", e);
            throw new DecryptFailException(e.getStatus());
        } catch (IllegalArgumentException e) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalArgumentException", e);
            throw new DecryptFailException(123);
        } catch (GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e);
            throw new DecryptFailException(124);
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "Exception", e);
            throw new DecryptFailException(129);
        }
    }

    /**
     * If the alias provider throws DecryptFailException, a AndroidKeyProvider key is used. It
     * takes no key type, so both types get the same fallback key.
     */
    public final SecretKey loadKeystoreKey(KeyType keyType) throws DecryptFailException {
        SecretKey key;
        try {
            // A new provider is built on each call. Each type has its own alias, so Master and
            // Token use different keys unless the fallback below is taken.
            KeystoreKeyManager keyProvider = new KeystoreKeyManager();
            String alias;
            switch (keyType) {
                case Master:
                    alias = "com.rsa.mfasecurid.master";
                    break;
                case Token:
                    alias = "com.rsa.mfasecurid.token";
                    break;
                default:
                    return null;
            }
            key = keyProvider.getOrCreateKey(alias, false, false);
        } catch (DecryptFailException e) {
            AndroidKeyProvider fallbackProvider = new AndroidKeyProvider(context);
            try {
                key = fallbackProvider.createSecretKey();
            } catch (CryptoException e1) {
                throw new DecryptFailException(e1.getStatus());
            }
        }
        return key;
    }

    /**
     * Selects which stored key a call uses, and with it the alias, record ids, flag and marker
     * value.
     */
    public enum KeyType {
        Master,
        Token
    }

    /**
     * Token counterpart of getMasterKey, with the same locking and the same plaintext ownership.
     */
    public synchronized byte[] getTokenKey() throws DecryptFailException {
        return decryptKey(KeyType.Token);
    }

    /**
     * Creates a key the first time a type is seen, and otherwise checks that the stored key still
     * decrypts.
     */
    public final void initKey(KeyType keyType) throws DecryptFailException, EncryptFailException {
        int keyFlag = 1;
        switch (keyType) {
            case Token:
                keyFlag = 3;
                break;
            case Master:
                keyFlag = 1;
                break;
        }
        // Master uses marker value 1 and Token uses 3. A null value means the key was never
        // created.
        if (this.keyState.getValue(keyFlag) == null) {
            SecurIdHelper.logInfo(TAG, "init", "generate a new key " + keyType);
            // A 16-byte buffer is passed to cipherHelper.wipeSecret, stored encrypted, then
            // overwritten. The marker "1" is written only after the store succeeds, so a failed
            // store leaves the type to be created on the next run.
            byte[] bArr = new byte[16];
            cipherHelper.wipeSecret(bArr);
            storeEncryptedKey(bArr, keyType);
            cipherHelper.overwriteWithPattern(bArr);
            this.keyState.setValue(keyFlag, "1");
            return;
        }
        // The decrypted result is discarded because the call serves as a check. With a password
        // key present and the flag unset, it also moves the key under the password layer.
        decryptKey(keyType);
    }
}
