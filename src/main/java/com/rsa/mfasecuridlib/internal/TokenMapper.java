/*
 * Converts between the in-memory token model (TokenMetadataHolder) and the stored row
 * (TokenRecord2). toRecord re-encrypts the seed and any device binding data under the Token key
 * from keyStore, and stores a keyed hash of the metadata plus the encrypted seed. fromRecord
 * reverses the encryption, rebuilds the model and rejects it with DecryptFailException 2056 if
 * that hash no longer matches. Access to keyStore and to the provider is synchronized on those
 * objects, and decrypted keys are wiped after use.
 */
package com.rsa.mfasecuridlib.internal;

import android.util.Base64;

import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.SerializationException;

import java.util.Arrays;

import support.util.error.factory.StringUtils;

public class TokenMapper {
    public static final String TAG;
    public KeyManager2 keyStore;
    public CryptoProvider cryptoProvider;

    public TokenMapper ( KeyManager2 keyStore, CryptoProvider crypto)
    {
        this.keyStore = keyStore;
        this.cryptoProvider = crypto;
    }

    public TokenRecord2 toRecord( TokenMetadataHolder tokenRecord )
            throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException
    {
        SecurIdHelper.logVerbose(  TAG, "recordToEntity", "start");
        if (tokenRecord == null) {
            throw StringUtils.createException( TAG, "recordToEntity", "token is null", 2055);
        }
        TokenRecord2 newToken = new TokenRecord2();
        // Several fields are stored under columns with other names (serial number in nickname,
        // nickname in serialNumber, expiration date in birthTime, and others). fromRecord reads
        // each one back crosswise, so any change here needs the matching change there.
        newToken.nickname = tokenRecord.metadata.serialNumber;
        newToken.serialNumber = tokenRecord.metadata.nickname;
        newToken.birthTime = tokenRecord.metadata.expirationDate;
        newToken.digits = tokenRecord.metadata.tokenType;
        newToken.serviceFlags = tokenRecord.metadata.interval;
        newToken.formFactor = tokenRecord.metadata.length;

        // The plain seed is wiped once it has been re-encrypted; from then on seedForDb holds only
        // ciphertext, which is both stored and hashed.
        byte[] seedForDb = tokenRecord.tokenRecord.decryptSecret();
        byte[] rekey_seed;
        byte [] tokenKey;
        synchronized (keyStore)
        {
            tokenKey = keyStore.decryptKey(KeyManager2.KeyType.Token);
        }

        CryptoProvider2 seedProvider = (CryptoProvider2) cryptoProvider;
        synchronized (seedProvider)
        {
            rekey_seed = seedProvider.encrypt(seedForDb, tokenKey);
        }
        ((AesGcmCipher) cryptoProvider).secureWipe(seedForDb);
        seedForDb = rekey_seed;

        // The hash covers the serialized metadata and the encrypted seed, so fromRecord can
        // recompute it over the stored ciphertext without re-encrypting anything.
        byte[] tkHash = computeTokenRecordHash(tokenRecord, seedForDb);

        newToken.deviceBindingData = seedForDb;
        newToken.deviceId = tokenRecord.metadata.mode;
        newToken.expirationTime = tokenRecord.metadata.birthDate;
        String deviceBindingData = tokenRecord.metadata.deviceBindingData;

        // Null or empty binding data is stored as is. Otherwise its UTF-8 bytes are encrypted with
        // the token key and kept in the tokenType column as Base64 without line breaks.
        if (deviceBindingData != null && deviceBindingData.length()>0)
        {
            byte[] plainBindingBytes = SecurIdHelper.stringToUtf8Bytes(deviceBindingData);
            CryptoProvider2 bindingProvider = (CryptoProvider2) cryptoProvider;
            byte[] encryptedBindingBytes;
            synchronized ( bindingProvider)
            {
                encryptedBindingBytes = bindingProvider.encrypt(plainBindingBytes, tokenKey);
            }
            deviceBindingData = Base64.encodeToString(encryptedBindingBytes, Base64.NO_WRAP);
        }
        newToken.tokenType = deviceBindingData;
        ((AesGcmCipher) cryptoProvider).secureWipe(tokenKey);
        newToken.maxTxCount = tokenRecord.metadata.maxTxCount;
        newToken.txCount = tokenRecord.metadata.txCount;
        newToken.lastTxTime = tokenRecord.metadata.lastTxTime;
        newToken.mode = tokenRecord.metadata.disabled;
        newToken.interval = tokenRecord.metadata.algorithm;
        newToken.algorithm = tokenRecord.metadata.complianceFlag;
        newToken.seedData = tkHash;
        return newToken;
    }

    /**
     * The token key is fetched once and used for both the seed and the binding data; the integrity
     * check runs last, after both are decrypted.
     */
    public TokenMetadataHolder fromRecord( TokenRecord2 token )
            throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(  TAG, "entityToRecord", "start");
        if (token == null) {
            SecurIdHelper.logInfo(  TAG, "entityToRecord", "token is null");
            throw new InvalidParameterException(2055);
        }
        String label = token.serialNumber;
        String serialNumber = token.nickname;
        long birthDate = token.expirationTime;
        long expirationDate = token.birthTime;
        int length = token.formFactor;
        int interval = token.serviceFlags;
        int mode = token.deviceId;
        int type = token.digits;
        byte[] storage;
        byte[] tokenKey;

        storage = token.seedData;
        long lastTxTime = token.lastTxTime;
        int maxTxCount = token.maxTxCount;
        int txCount = token.txCount;
        int algorithm = token.interval;
        int deviceBindingFlag = token.algorithm;
        int disabled = token.mode;
        synchronized (keyStore)
        {
            tokenKey = keyStore.decryptKey(KeyManager2.KeyType.Token);
        }
        byte[] encryptedSeed = token.deviceBindingData;
        SecretHolder secretHolder = new SecretHolder( cryptoProvider);
        CryptoProvider2 seedProvider = (CryptoProvider2) cryptoProvider;
        byte[] decryptedToken;
        synchronized (seedProvider)
        {
            decryptedToken = seedProvider.decrypt(encryptedSeed, tokenKey);
        }
        // The decrypted seed is handed to a SecretHolder instead of being wiped here.
        secretHolder.setSecret(decryptedToken);
        String deviceBindingData = token.tokenType;
        if (deviceBindingData!=null && deviceBindingData.length()>0)
        {
            byte[] decodeddata = Base64Codec.decodeBase64(deviceBindingData);
            CryptoProvider2 bindingProvider = (CryptoProvider2) cryptoProvider;
            byte[] bindingData;
            synchronized (bindingProvider)
            {
                bindingData =  bindingProvider.decrypt(decodeddata,  tokenKey);
            }
            deviceBindingData = SecurIdHelper.bytesToUtf8String(bindingData);
        }

        ((AesGcmCipher) cryptoProvider).secureWipe(tokenKey);
        TokenMetadataHolder tokenRecord = new TokenMetadataHolder(secretHolder,
                   label,
                   serialNumber,
                   birthDate,
                   expirationDate,
                   length,
                   interval,
                   mode,
                   type,
                   deviceBindingData,
                   algorithm,
                   maxTxCount,
                   txCount,
                   lastTxTime,
                   deviceBindingFlag,
                   disabled);
        // The hash is recomputed from the rebuilt metadata and the stored ciphertext
        // (encryptedSeed), the same inputs toRecord used; a mismatch throws 2056 even though
        // decryption succeeded.
        if (!Arrays.equals(storage, computeTokenRecordHash(tokenRecord, encryptedSeed))) {
            SecurIdHelper.logWarn(  TAG, "entityToRecord", "hash is different");
            throw new DecryptFailException(2056);
        }
        return tokenRecord;
    }

    public final byte[] computeTokenRecordHash(TokenMetadataHolder tokenRecord, byte[] decryptedToken)
            throws CryptoInitializationException, DecryptFailException,
            InvalidParameterException {
        // A null seed is rejected with 2055 before the key is fetched.
        if (decryptedToken == null) {
            throw StringUtils.createException( TAG, "computeTokenRecordHash",
                    "token is null", 2055);
        }

        byte[] tokenKey;
        synchronized (keyStore)
        {
            tokenKey = keyStore.decryptKey(KeyManager2.KeyType.Token);
        }

        // The digest is built from the token key, then fed the serialized metadata followed by the
        // seed bytes, in that order.
        HashAccumulator digest = new HashAccumulator(tokenKey);
        byte[] byteMetadata = new byte[0];
        // If the metadata cannot be serialized, an empty array is returned instead of a digest.
        try {
            byteMetadata = tokenRecord.metadata.serialize();
        } catch (SerializationException e) {
            SecurIdHelper.logErrorWithCause(  TAG, "can't serialize token metadata", e);
            return byteMetadata;
        }
        digest.update(byteMetadata);
        digest.update(decryptedToken);
        ((AesGcmCipher) cryptoProvider).secureWipe(tokenKey);
        return digest.doFinal();
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.m9";
    }
}
