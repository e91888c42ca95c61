/*
 * Keeps a password-derived key in a SecretHolder and checks candidate passwords against it. A
 * password is padded to 16 bytes by toKeyBytes, then passed with those bytes to the cipher's
 * deriveKey. The result is either stored or compared byte by byte with the stored value.
 * updatePasswordKey ties these steps together: it derives the old key and requires
 * validatePassword to accept it, then clears the holder and stores the newly derived key.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidPasswordException;

import java.util.Arrays;

public class PasswordKeyManager {

    public static final String TAG = PasswordKeyManager.class.getName();
    public SecretHolder keyStore;
    public AesGcmCipher cipher;

    /**
     * The same CryptoProvider2 instance serves as the cipher and backs the SecretHolder.
     */
    public PasswordKeyManager(CryptoProvider2 helper) {
        this.cipher = helper;
        keyStore = new SecretHolder(helper);
    }

    public void updatePasswordKey(String oldPass, String newPass) throws DecryptFailException, EncryptFailException, InvalidPasswordException {
        SecurIdHelper.logVerbose(TAG, "updatePasswordKey", "start");
        byte[] encryptedOldKey = null;
        byte[] encryptedNewKey = null;
        byte[] oldKeyBytes = null;
        byte[] newKeyBytes = null;
        try {
            oldKeyBytes = toKeyBytes(oldPass);
            encryptedOldKey = cipher.deriveKey(oldPass, oldKeyBytes);
            // A wrong old password fails with InvalidPasswordException 130 before the holder is
            // touched.
            if (!validatePassword(encryptedOldKey)) {
                SecurIdHelper.logWarn(TAG, "updatePasswordKey", "old password is incorrect");
                throw new InvalidPasswordException(130);
            }
            newKeyBytes = toKeyBytes(newPass);
            encryptedNewKey = cipher.deriveKey(newPass, newKeyBytes);
            clearPasswordKey();
            keyStore.setSecret(encryptedNewKey);
        } finally {
            cipher.overwriteWithPattern(encryptedOldKey);
            cipher.overwriteWithPattern(encryptedNewKey);
            cipher.overwriteWithPattern(null);
            cipher.overwriteWithPattern(oldKeyBytes);
            cipher.overwriteWithPattern(newKeyBytes);
        }
    }

    /**
     * Fetches the stored key with getPasswordKey and overwrites it afterwards. Both null, or both
     * empty, count as a match; otherwise the lengths must agree and every byte must be equal. For
     * example, a stored null against an empty argument returns false.
     */
    public final boolean validatePassword(byte[] encryptedPassword) {
        SecurIdHelper.logVerbose(TAG, "validatePassword", "start");
        byte[] encryptedOldKey = null;
        try {
            encryptedOldKey = getPasswordKey();
            if ((null == encryptedPassword && null == encryptedOldKey) ||
                    ((null != encryptedPassword && encryptedPassword.length == 0) && (null != encryptedOldKey && encryptedOldKey.length == 0))) {
                return true;
            }
            if (null == encryptedOldKey || null == encryptedPassword || encryptedOldKey.length != encryptedPassword.length) {
                return false;
            }
            for (int i = 0; i < encryptedOldKey.length; i++) {
                if (encryptedOldKey[i] != encryptedPassword[i]) {
                    return false;
                }
            }
        } finally {
            cipher.overwriteWithPattern(encryptedOldKey);
        }
        return true;
    }

    /**
     * An empty or null password stores null. Crypto failures are logged, not thrown, so the caller
     * gets no signal that storing failed.
     */
    public synchronized void setPasswordKey(String password) {
        if (null != password && password.length() > 0) {
            SecurIdHelper.logVerbose(TAG, "setPasswordKey", "start");
            try {
                keyStore.setSecret(cipher.deriveKey(password, toKeyBytes(password)));
            } catch (DecryptFailException e1) {
                SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException with password", e1);
            } catch (EncryptFailException e2) {
                SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException with password", e2);
            }
        } else {
            SecurIdHelper.logVerbose(TAG, "setPasswordKey", "no password container");
            try {
                keyStore.setSecret(null);
            } catch (DecryptFailException e3) {
                SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException no password", e3);
            } catch (EncryptFailException e4) {
                SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException no password", e4);
            }
        }
    }

    /**
     * Returns null when decryption fails, and validatePassword treats that null like an absent
     * key.
     */
    public synchronized byte[] getPasswordKey() {
        byte[] pass = null;
        try {
            pass = keyStore.decryptSecret();
        } catch (DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(TAG, "getPasswordKey", e);
        }
        return pass;
    }

    private synchronized void clearPasswordKey() {
        SecurIdHelper.logVerbose(TAG, "clearPasswordKey", "start");
        keyStore.clearSecrets();
    }

    // Pads or truncates the password bytes to a 16-byte key.
    public final byte[] toKeyBytes(String password) {
        // A null password gives null, which deriveKey then receives.
        if (password == null) {
            return null;
        }
        // getBytes uses the platform default charset. For example, "abc" gives 3 bytes followed by
        // 13 zeros, while a 20-byte password keeps only its first 16 bytes.
        return Arrays.copyOf(password.getBytes(), 16);
    }
}
