/*
 * Converts between an in-memory Token and a TokenRecord2 storage row, encrypting the token seed
 * and the device binding string with the token key on the way out and decrypting them on the way
 * in. computeTokenRecordHash keys a HashAccumulator with the token key and feeds it the serialized
 * metadata plus the encrypted seed. The write path stores that hash as seedData. The read path
 * recomputes it and rejects the row when the two differ. Both conversions share keyStore and
 * cryptoSource and take locks on them around several key and cipher calls.
 */
package com.rsa.mfasecuridlib.internal;

import android.util.Base64;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;

import java.util.Arrays;

public class TokenRecordConverter {

    /**
     * cryptoSource is cast to CryptoProvider2 for encrypt and decrypt and to AesGcmCipher for
     * overwriteWithPattern, so the object passed in must implement both types or the conversions
     * fail with a ClassCastException.
     */
    public MfaMarker cryptoSource;
    /**
     * Supplies the token key: getTokenKey on the write path, and
     * decryptKey(KeyManager2.KeyType.Token) on the read path and in the hash.
     */
    public KeyManager2 keyStore;

    public static final String className = TokenRecordConverter.class.getName();

    public TokenRecordConverter(KeyManager2 keyStore, MfaMarker cryptoSource) {
        this.keyStore = keyStore;
        this.cryptoSource = cryptoSource;
    }


    /**
     * The seed leaves this method only in encrypted form, and the row's seedData carries the
     * integrity hash rather than the seed. Internal DecryptFail and EncryptFail exceptions are
     * rethrown as the public types with the same message.
     */
    public TokenRecord2 tokenToDatabaseContent(Token token) throws com.rsa.securidlib.exceptions.CryptoInitializationException, com.rsa.securidlib.exceptions.DecryptFailException, com.rsa.securidlib.exceptions.EncryptFailException, com.rsa.securidlib.exceptions.InvalidParameterException {

        SecurIdHelper.logVerbose(TokenRecordConverter.className, "tokenToDatabaseContent", "start");

        TokenRecord2 tokenRecord = new TokenRecord2();

        // Each record field is paired with a particular metadata getter, and convertRowSetToToken
        // reads the same fields back into the Token constructor, so any change to a pairing must
        // be mirrored there.
        tokenRecord.nickname = token.metadata.getSerialNumber();
        tokenRecord.serialNumber = token.metadata.getNickname();
        tokenRecord.birthTime = token.metadata.getExpirationDate();
        tokenRecord.digits = token.metadata.getType();
        tokenRecord.serviceFlags = token.metadata.getInterval();
        tokenRecord.formFactor = token.metadata.getLength();

        // The plain seed is wiped by destroyBytes right after it is encrypted, so the clear copy
        // only lives for the encrypt call.
        byte[] seedDecryptedData = token.owner.getDecryptedKey();
        byte[] rawBytes;
        byte[] xorTokenSeed;
        byte[] hashData;

        try {
            rawBytes = keyStore.getTokenKey();

            xorTokenSeed = ((CryptoProvider2) this.cryptoSource).encrypt(seedDecryptedData, rawBytes);

            SecureKeyHolder.destroyBytes(seedDecryptedData);

            // The hash covers the encrypted seed, which is what the row stores, so
            // convertRowSetToToken can recompute it from the stored deviceBindingData bytes.
            hashData = this.computeTokenRecordHash(token, xorTokenSeed);
        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(className,
                    "DecryptFailException", e);
            throw new DecryptFailException(e.getMessage());
        } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
            SecurIdHelper.logErrorWithCause(className, "EncryptFailException", e);
            throw new EncryptFailException(e.getMessage());
        }

        // deviceBindingData holds the encrypted seed, while the device binding string itself is
        // stored in tokenType below.
        tokenRecord.deviceBindingData = xorTokenSeed;
        tokenRecord.deviceId = token.metadata.getMode();

        String deviceBindingDataString = token.metadata.getDeviceBindingData();
        SecurIdHelper.logVerboseWithDetails(className, "tokenToDatabaseContent", "before deviceBindingToSave = ", deviceBindingDataString);
        // A null or empty binding string is stored unchanged. Otherwise its UTF-8 bytes are
        // encrypted with the same token key and kept as Base64 without line breaks, which
        // convertRowSetToToken reverses.
        if (deviceBindingDataString != null && deviceBindingDataString.length() > 0) {
            try {
                byte[] plainDataBinding = SecurIdHelper.stringToUtf8Bytes(deviceBindingDataString);
                byte[] encDeviceData;
                synchronized (this.cryptoSource) {
                    encDeviceData = ((CryptoProvider2) this.cryptoSource).encrypt(plainDataBinding, rawBytes);
                }
                deviceBindingDataString = Base64.encodeToString(encDeviceData, Base64.NO_WRAP);
            } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
                throw new EncryptFailException(e.getMessage());
            }
        }
        SecurIdHelper.logVerboseWithDetails(className,
                "tokenToDatabaseContent", "after deviceBindingToSave = ", deviceBindingDataString);
        tokenRecord.tokenType = deviceBindingDataString;

        // The key is cleared only after both encryptions, because the device binding step reuses
        // it.
        SecureKeyHolder.clearBytes(rawBytes);

        tokenRecord.interval = token.metadata.getAlgorithm();
        tokenRecord.maxTxCount = token.metadata.getMaxTxCount();
        tokenRecord.txCount = token.metadata.getTxCount();
        tokenRecord.expirationTime = token.metadata.getBirthDate();
        tokenRecord.lastTxTime = token.metadata.getLastTxTime();
        tokenRecord.algorithm = (int) token.metadata.getDeviceCompliance();
        tokenRecord.mode = (int) token.metadata.getDisabled();

        SecurIdHelper.logVerboseWithDetails(className, "tokenToDatabaseContent", "hash = ", Base64.encodeToString(hashData, Base64.NO_WRAP));
        // seedData ends up holding the hash computed above, and convertRowSetToToken compares its
        // own recomputed hash against this value.
        tokenRecord.seedData = hashData;

        SecurIdHelper.logVerbose(className, "tokenToDatabaseContent", "end");
        return tokenRecord;
    }

    /**
     * Rebuilds a Token from a row by decrypting the seed into a SecureKeyHolder, decrypting the
     * device binding string, constructing the token, and then checking the hash. A null row throws
     * InvalidParameterException. A seed decryption failure throws DecryptFailException("5200") and
     * the cause is only logged.
     */
    public Token convertRowSetToToken(TokenRecord2 tokenRecord2) throws com.rsa.securidlib.exceptions.CryptoInitializationException, com.rsa.securidlib.exceptions.DecryptFailException, com.rsa.securidlib.exceptions.EncryptFailException, com.rsa.securidlib.exceptions.InvalidParameterException {
        Token token;
        SecurIdHelper.logVerbose(TokenRecordConverter.className, "convertRowSetToToken", "start");
        if (tokenRecord2 == null) {
            throw new InvalidParameterException();
        }

        String serialNumber = tokenRecord2.serialNumber;
        String nickName = tokenRecord2.nickname;
        long expirationDate = tokenRecord2.birthTime;
        int mode = tokenRecord2.formFactor;
        int length = tokenRecord2.serviceFlags;
        int disabled = tokenRecord2.deviceId;
        int type = tokenRecord2.digits;
        byte[] seed = tokenRecord2.seedData;
        int interval = tokenRecord2.interval;
        long birthDate = tokenRecord2.expirationTime;
        int deviceCompliance = tokenRecord2.mode;
        int txCount = tokenRecord2.txCount;
        long lastTxTime = tokenRecord2.lastTxTime;
        int algorithm = tokenRecord2.algorithm;
        int maxTxCount = tokenRecord2.maxTxCount;

        SecureKeyHolder owner;
        byte[] xorTokenSeed;
        byte[] xorRaw;
        try {

            // The token key is fetched under the keyStore lock, the same monitor
            // computeTokenRecordHash takes for its own fetch.
            synchronized (this.keyStore) {
                xorRaw = this.keyStore.decryptKey(KeyManager2.KeyType.Token);
            }

            // The encrypted seed stays referenced after decryption because the hash check below
            // needs it again.
            xorTokenSeed = tokenRecord2.deviceBindingData;
            byte[] seedDecryptedData;
            synchronized (this.cryptoSource) {
                seedDecryptedData = ((CryptoProvider2) this.cryptoSource).decrypt(xorTokenSeed, xorRaw);
            }
            owner = new SecureKeyHolder(seedDecryptedData);
        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(className, "DecryptFailException", e);
            throw new DecryptFailException("5200");

        }

        String deviceBindingData = tokenRecord2.tokenType;
        SecurIdHelper.logVerbose(className, "convertRowSetToToken", "before deviceBindingData = " + deviceBindingData);
        // Mirrors the write step by Base64-decoding first and then decrypting with the same key. A
        // null or empty value is passed through as is.
        if (deviceBindingData != null && deviceBindingData.length() > 0) {
            try {
                byte[] deviceDataBytes = Base64Codec.decodeBase64(deviceBindingData);
                byte[] plainDeviceBindingData;
                synchronized (this.cryptoSource) {
                    plainDeviceBindingData = ((CryptoProvider2) this.cryptoSource).decrypt(deviceDataBytes, xorRaw);
                }
                deviceBindingData = SecurIdHelper.bytesToUtf8String(plainDeviceBindingData);
            } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
                String message = e.getMessage();
                throw new DecryptFailException(message);
            }
        }

        SecurIdHelper.logVerbose(className, "convertRowSetToToken", "after deviceBindingData = " + deviceBindingData);
        ((AesGcmCipher) this.cryptoSource).overwriteWithPattern(xorRaw);
        // The token key was overwritten just above, once both decryptions were done;
        // computeTokenRecordHash fetches its own copy of the key.
        token = new Token(owner, serialNumber, nickName, birthDate, expirationDate, mode, length, disabled, type, deviceBindingData, interval, maxTxCount, txCount, lastTxTime, algorithm, deviceCompliance);

        // Hashes the rebuilt token's serialized metadata together with the stored encrypted seed.
        // The encrypted seed is destroyed afterwards because nothing later needs it.
        byte[] hashData = this.computeTokenRecordHash(token, xorTokenSeed);
        SecureKeyHolder.destroyBytes(xorTokenSeed);


        SecurIdHelper.logVerboseWithDetails(className, "convertRowSetToToken", "storedHash = ", seed == null ? null : Base64.encodeToString(seed, Base64.NO_WRAP));
        SecurIdHelper.logVerboseWithDetails(className, "convertRowSetToToken", "computedHash = ", Base64.encodeToString(hashData, Base64.NO_WRAP));

        // Arrays.equals treats a null stored hash as unequal to the computed array, so a row
        // without seedData is rejected with DecryptFailException("5201").
        if (!Arrays.equals(seed, hashData)) {

            SecurIdHelper.logWarn(className,
                    "convertRowSetToToken", "hash is different");
            throw new DecryptFailException("5201");
        }
        SecurIdHelper.logVerbose(className, "convertRowSetToToken", "end");
        return token;
    }

    /**
     * A null encrypted seed throws InvalidParameterException before any key is fetched, and a key
     * decryption failure becomes DecryptFailException("5204"). Both conversion paths call this
     * method, so the input order is fixed for both: serialize() output first, then the encrypted
     * seed. Serialization, parameter and crypto-init failures map to the public
     * InvalidParameterException or CryptoInitializationException.
     */
    public final byte[] computeTokenRecordHash(Token token, byte[] xorTokenSeed) throws com.rsa.securidlib.exceptions.CryptoInitializationException, com.rsa.securidlib.exceptions.DecryptFailException, com.rsa.securidlib.exceptions.InvalidParameterException {

        SecurIdHelper.logVerbose(TokenRecordConverter.className, "computeTokenRecordHash", "start");
        if (xorTokenSeed == null) {
            throw new InvalidParameterException();
        }

        byte[] rawBytes;
        try {

            synchronized (this.keyStore) {
                rawBytes = this.keyStore.decryptKey(KeyManager2.KeyType.Token);
            }
        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(className,
                    "DecryptFailException", e);
            throw new DecryptFailException("5204");
        }

        try {
            // The accumulator is keyed with the token key. That key is overwritten after both
            // updates and before doFinal produces the result.
            HashAccumulator hmac = new HashAccumulator(rawBytes);
            hmac.update(token.metadata.serialize());
            hmac.update(xorTokenSeed);

            ((AesGcmCipher) cryptoSource).overwriteWithPattern(rawBytes);

            SecurIdHelper.logVerbose(className, "computeTokenRecordHash", "end");

            return hmac.doFinal();
        } catch (com.rsa.mfasecuridlib.exception.SerializationException e) {
            SecurIdHelper.logErrorWithCause(className,
                    "SerializationException", e);
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            SecurIdHelper.logErrorWithCause(className,
                    "InvalidParameterException", e);
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.CryptoInitializationException e) {
            SecurIdHelper.logErrorWithCause(className,
                    "CryptoInitializationException", e);
            throw new CryptoInitializationException();
        }
    }
}
