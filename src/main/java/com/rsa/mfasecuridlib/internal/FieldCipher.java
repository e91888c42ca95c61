/*
 * Encrypts and decrypts chosen string fields of payload objects in place, using AesGcmCipher with
 * the master key from KeyManager2. An encrypt step turns a field's getBytes output into ciphertext
 * and stores it as NO_WRAP Base64; a decrypt step reverses this with Base64Codec and rebuilds a
 * UTF-8 string. The master key is fetched afresh for each field. Encrypt methods log and rethrow
 * MfaException, while decrypt methods only log it and return, leaving the object partly converted.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;

/**
 * FieldCipher is used to encrypt/decrypt fields of stored records with the keys of the key store.
 */
public class FieldCipher {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.d3";

    /**
     * One cipher instance shared by every method here.
     */
    public AesGcmCipher cipher;

    /**
     * Source of the master key, and also the object locked while that key is read.
     */
    public KeyManager2 keyStore;

    public FieldCipher(KeyManager2 keyStore) {
        this.keyStore = keyStore;
        cipher = new AesGcmCipher();
    }

    // the master key is read while holding the key store's lock
    private byte[] readMasterKey() throws MfaException {
        // Locking on keyStore serializes this read with any other code that synchronizes on the
        // same KeyManager2 instance.
        synchronized (keyStore) {
            return keyStore.decryptKey(KeyManager2.KeyType.Master);
        }
    }

    /**
     * Encrypt the value as needed.
     * @param payload Server Payload instance
     * */
    public void encryptValue(ServerResponsePayload payload) throws MfaException {
        // A null or empty extra is left untouched, so an empty string stays empty instead of
        // becoming ciphertext.
        String value = payload.extra;
        if (SecurIdHelper.isNullOrEmpty(value)) {
            return;
        }
        // On MfaException the error is logged and rethrown, so the caller does not store the plain text.
        try {
            // step 1: encrypt plain text value to ciphertext
            byte[] ciphertext =  cipher.encrypt(value.getBytes(), readMasterKey());

            // step 2: convert ciphertext to stored data
            payload.extra = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "encrypt", ex);
            throw ex;
        }
    }

    /**
     * Encrypt certain fields of RemotePayload.
     * @param value RemotePayload
     */
    public void encryptFields(RemotePayload value) throws MfaException {

        // label, title, detail and summary are encrypted in that order and must be non-null
        // because getBytes is called on each; if a later field fails, earlier ones already hold
        // Base64 ciphertext when the exception is rethrown.
        try {
            // step 1: encrypt plain text value to ciphertext
            byte[] ciphertext = cipher.encrypt(value.label.getBytes(), readMasterKey());

            // step 2: convert ciphertext to stored data
            value.label = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);

            ciphertext = cipher.encrypt(value.title.getBytes(), readMasterKey());
            value.title = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);

            ciphertext = cipher.encrypt(value.detail.getBytes(), readMasterKey());
            value.detail = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);

            ciphertext = cipher.encrypt(value.summary.getBytes(), readMasterKey());
            value.summary = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);

            // tag is optional and is encrypted only when non-null, with the key returned by
            // getMasterKey.
            if(value.tag != null) {
                ciphertext = cipher.encrypt(value.tag.getBytes(), keyStore.getMasterKey());
                value.tag = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
            }
        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "encrypt", ex);
            throw ex;
        }
    }

    /**
     * Decrypt certain fields of RemotePayload.
     * @param value RemotePayload
     */
    public void decryptFields(RemotePayload value) {
        if (value == null) {
            return;
        }

        // Expects label, title, detail and summary to hold Base64 produced by encryptFields; an
        // MfaException is logged and not rethrown, so fields decrypted before the failure hold
        // plain text and the rest keep their Base64 form, with nothing in the return to tell the
        // caller.
        try {
            // step 1: convert stored data to ciphertext
            byte[] ciphertext = Base64Codec.decodeBase64(value.label.getBytes());
            // step 2: decrypt ciphertext value
            byte[] plaintext = cipher.decrypt(ciphertext, readMasterKey());

            String stringData = SecurIdHelper.bytesToUtf8String(plaintext);
            value.label = stringData;

            ciphertext = Base64Codec.decodeBase64(value.title.getBytes());
            plaintext = cipher.decrypt(ciphertext, readMasterKey());
            stringData = SecurIdHelper.bytesToUtf8String(plaintext);
            value.title = stringData;

            ciphertext = Base64Codec.decodeBase64(value.detail.getBytes());
            plaintext = cipher.decrypt(ciphertext, readMasterKey());
            stringData = SecurIdHelper.bytesToUtf8String(plaintext);
            value.detail = stringData;

            ciphertext = Base64Codec.decodeBase64(value.summary.getBytes());
            plaintext = cipher.decrypt(ciphertext, readMasterKey());
            stringData = SecurIdHelper.bytesToUtf8String(plaintext);
            value.summary = stringData;

            // Mirrors the encrypt side: only a non-null tag is decoded, and it uses getMasterKey.
            if(value.tag != null) {
                ciphertext = Base64Codec.decodeBase64(value.tag.getBytes());
                plaintext = cipher.decrypt(ciphertext, keyStore.getMasterKey());
                stringData = SecurIdHelper.bytesToUtf8String(plaintext);
                value.tag = stringData;
            }

        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "decrypt", ex);
        }
    }

    /**
     * Encrypt certain fields of ServerMessage.
     * case: transport_crypto_key
     * @param value ServerMessage
     */
    public void encryptFields(ServerMessage value) throws MfaException {
        // A null message is ignored, and each of instanceKey, sessionToken and encryptedPayload is
        // encrypted only when non-empty, so null and empty values pass through unchanged and
        // decryptFields skips them the same way.
        if (value == null) {
            return;
        }

        try {
            // step 1: encrypt plain text value to ciphertext
            byte[] ciphertext = null;
            if (!SecurIdHelper.isNullOrEmpty(value.instanceKey)) {
                ciphertext = cipher.encrypt(value.instanceKey.getBytes(), readMasterKey());
                value.instanceKey = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
            }
            if (!SecurIdHelper.isNullOrEmpty(value.sessionToken)) {
                ciphertext = cipher.encrypt(value.sessionToken.getBytes(), readMasterKey());
                value.sessionToken = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
            }
            if (!SecurIdHelper.isNullOrEmpty(value.encryptedPayload)) {
                ciphertext = cipher.encrypt(value.encryptedPayload.getBytes(), readMasterKey());
                value.encryptedPayload = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
            }
        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "encrypt", ex);
            throw ex;
        }
    }

    /**
     * Decrypt certain fields of ServerMessage.
     * case: transport_crypto_key
     * @param value ServerMessage
     */
    public void decryptFields(ServerMessage value) {
        if (value == null) {
            return;
        }

        // Same per-field empty check as encryption; a failure partway leaves earlier fields
        // decrypted and later ones still in Base64, with the error only logged.
        try {
            // step 1: convert stored data to ciphertext
            byte[] ciphertext = null;
            byte[] plaintext = null;

            if (!SecurIdHelper.isNullOrEmpty(value.instanceKey)) {
                ciphertext = Base64Codec.decodeBase64(value.instanceKey.getBytes());
                plaintext = cipher.decrypt(ciphertext, readMasterKey());
                value.instanceKey = SecurIdHelper.bytesToUtf8String(plaintext);
            }
            if (!SecurIdHelper.isNullOrEmpty(value.sessionToken)) {
                ciphertext = Base64Codec.decodeBase64(value.sessionToken.getBytes());
                plaintext = cipher.decrypt(ciphertext, readMasterKey());
                value.sessionToken = SecurIdHelper.bytesToUtf8String(plaintext);
            }
            if (!SecurIdHelper.isNullOrEmpty(value.encryptedPayload)) {
                ciphertext = Base64Codec.decodeBase64(value.encryptedPayload.getBytes());
                plaintext = cipher.decrypt(ciphertext, readMasterKey());
                value.encryptedPayload = SecurIdHelper.bytesToUtf8String(plaintext);
            }
        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "decrypt", ex);
        }
    }

    /**
     * Decrypt certain fields of RequestParams.
     * @param value RequestParams
     */
    public void decryptFields(RequestParams value) {
        if (value == null) {
            return;
        }

        // A null or empty deviceKey is skipped; on failure deviceKey keeps its stored Base64
        // value.
        if(!SecurIdHelper.isNullOrEmpty(value.deviceKey)) {
            try {
                // decrypt device key
                byte[] plaintext = cipher.decrypt(Base64Codec.decodeBase64(value.deviceKey.getBytes()), readMasterKey());
                value.deviceKey = SecurIdHelper.bytesToUtf8String(plaintext);
            } catch (MfaException ex) {
                SecurIdHelper.logErrorWithCause(TAG, "decrypt", ex);
            }
        }
    }

    /**
     * Encrypt certain fields of RequestParams.
     * @param value RequestParams
     */
    public void encryptFields(RequestParams value) throws MfaException {
        // value itself must be non-null, since deviceKey is read with no null check first; an
        // empty deviceKey is left as it is.
        if (SecurIdHelper.isNullOrEmpty(value.deviceKey)) {
            return;
        }

        try {
            // encrypt device key
            byte[] ciphertext = cipher.encrypt(value.deviceKey.getBytes(), readMasterKey());
            value.deviceKey = android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP);
        } catch (MfaException ex) {
            SecurIdHelper.logErrorWithCause(TAG, "encrypt", ex);
            throw ex;
        }
    }
}
