/*
 * Imports tokens into the data store and produces transaction signatures from stored tokens. Both
 * signing paths decrypt the PIN from a SecretHolder, apply the same PIN and data-length limits,
 * and require algorithm 4 through validateTxsToken. They then sign with a TokenSigner2 built over
 * the token, re-map the token through TokenMapper, and update its database row while keeping the
 * existing dbId. The TDP path also runs a TdpParser with the signer attached before signing. Small
 * helpers cover lockout, token existence and byte-class tests.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidPinException;
import com.rsa.mfasecuridlib.exception.InvalidPinLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

public class TokenSigner {

    public static final String TAG = TokenSigner.class.getName();
    
    public final DataStore store;
    public final KeyManager2 config;
    public final CryptoProvider cryptoHelper;
    public IsoTime attemptCounter;


    /**
     * Creates its own CryptoProvider2 and IsoTime; only the store and settings come from the
     * caller.
     */
    public TokenSigner(DataStore ds, KeyManager2 settings) {
        store = ds;
        attemptCounter = new IsoTime();
        cryptoHelper = new CryptoProvider2();
        config = settings;
    }

    /**
     * Maps the holder to a database record with TokenMapper and returns the insert result cast to
     * int.
     */
    public int importToken(TokenMetadataHolder tokToImport) throws CryptoInitializationException, DecryptFailException, EncryptFailException,
                                                            InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "importToken", "start");
        if (null == tokToImport) {
            SecurIdHelper.logWarn(TAG, "importToken", "token is null");
            throw new InvalidParameterException(2040);
        }
        TokenRecord2 token = (new TokenMapper(config, cryptoHelper)).toRecord(tokToImport);
        return (int)store.tokenStore.insert(token);
    }

    public TransactionSignature generateSignature(TokenMetadataHolder token, SecretHolder secret, byte[] txWrapper)
            throws CryptoException, CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidLengthException,
                   InvalidParameterException, InvalidPinException, InvalidPinLengthException, InvalidTxDataLengthException,
                   TokenNotFoundException, TransactionSigningException {
        SecurIdHelper.logVerbose(TAG, "generateSignature", "start");

        if (token == null || txWrapper == null || txWrapper.length <= 0) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "data is null");
            throw new InvalidParameterException(2040);
        }
        
        // secret is used without a null check, so it must be non-null; its decrypted bytes are the
        // PIN.
        byte[] pin = secret.decryptSecret();
        if (pin == null) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "pin is null");
            throw new InvalidParameterException(2040);
        }

        // An empty PIN passes this check. Lengths 1 to 3 fail with 2042, and more than 64 bytes
        // fails with 2046 below. For example, a 4-byte PIN passes and a 3-byte PIN fails.
        if (pin.length > 0 && pin.length < 4) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "pin length is out of range");
            throw new InvalidPinLengthException(2042);
        }
        
        if (pin.length > 64) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "pin lenght is too long");
            throw new InvalidPinLengthException(2046);
        }

        if (SecurIdHelper.bytesToUtf8String(pin).length() > 256) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "pin bytes length is too long");
            throw new InvalidPinException(2046);
        }

        // Transaction data is limited to 2048 bytes, and exactly 2048 is accepted.
        if (txWrapper.length > 2048) {
            SecurIdHelper.logWarn(TAG, "generateSignature", "tx data is too long");
            throw new InvalidTxDataLengthException(2046);
        }

        // Token validation comes before the store lookup, so a token whose algorithm is not 4
        // fails with 2048 even if it is not stored.
        validateTxsToken(token);

        TokenSigner2 signer = new TokenSigner2(token);
        // The stored row is found by serial number, and a missing row fails with 2041 before any
        // signing.
        TokenRecord2 dbToken = store.tokenStore.getByName(token.metadata.serialNumber);
        if (null == dbToken) {
            throw new TokenNotFoundException(2041);
        }

        String s = new String(pin);
        SecurIdHelper.logVerbose(TAG, "generateLongSignature", "start");
        byte[] signature = signer.generateLongSignature(txWrapper, s);
        
        // The token is re-mapped after signing and written over the existing row by reusing its
        // dbId, so the stored row reflects the holder's state after signing.
        TokenRecord2 dbTokenNew = (new TokenMapper(config, cryptoHelper)).toRecord(token);
        dbTokenNew.dbId = dbToken.dbId;
        store.tokenStore.update(new TokenRecord2[]{dbTokenNew});
        return new TransactionSignatureImpl(signature);
    }

    /**
     * Same PIN checks as generateSignature, with a 4096-byte limit on the TDP data. Here the
     * TdpParser is processed before the stored token is looked up.
     */
    public TransactionSignature generateSignatureForTdp(TokenMetadataHolder token, SecretHolder secret, byte[] tdpData, SyncMarker request) throws CryptoException, CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidLengthException, InvalidParameterException, InvalidPinException, InvalidPinLengthException, InvalidTdpLengthException, TokenNotFoundException, TransactionSigningException {
        SecurIdHelper.logVerbose(TAG, "generateSignatureForTDP", "start");

        if (token == null || tdpData == null || tdpData.length <= 0) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "data is null");
            throw new InvalidParameterException(2040);
        }

        byte[] pin = secret.decryptSecret();
        if (pin == null) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "pin is null");
            throw new InvalidParameterException(2040);
        }

        if (pin.length > 0 && pin.length < 4) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "pin is out of range");
            throw new InvalidPinLengthException(2042);
        }

        if (pin.length > 64) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "pin is too long");
            throw new InvalidPinLengthException(2046);
        }

        if (SecurIdHelper.bytesToUtf8String(pin).length() > 256) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "pin bytes length is too long");
            throw new InvalidPinException(2046);
        }

        // Exactly 4096 bytes is accepted.
        if (tdpData.length > 4096) {
            SecurIdHelper.logWarn(TAG, "generateSignatureForTDP", "tdp data is too long");
            throw new InvalidTdpLengthException(2046);
        }

        validateTxsToken(token);

        TokenSigner2 signer = new TokenSigner2(token);

        // request must be a TdpParser or the cast throws. The signer and validateMac are set
        // before process() so that processing uses them.
        TdpParser tdpRequest = (TdpParser)request;
        tdpRequest.tdp = signer;
        tdpRequest.validateMac = true;
        tdpRequest.process();

        // The lookup follows parsing, so processing runs even for a token that is not stored.
        TokenRecord2 dbToken = store.tokenStore.getByName(token.metadata.serialNumber);
        if (null == dbToken) {
            throw new TokenNotFoundException(2041);
        }
        // Passes the original request, which is the same TdpParser object just processed with this
        // signer.
        byte[] signature = signer.generateTdpSignature(new String(pin), request);
        TokenRecord2 dbTokenNew = (new TokenMapper(config, cryptoHelper)).toRecord(token);
        dbTokenNew.dbId = dbToken.dbId;
        store.tokenStore.update(new TokenRecord2[]{dbTokenNew});
        return new TransactionSignatureImpl(signature);
    }

    /**
     * Counts auth method records of type 1 and reports lockout at 10 or more; for example, 9 gives
     * false and 10 gives true.
     */
    public boolean isLockedOut() {
        return !(store.authMethodStore.countByType(1) < 10);
    }

    /**
     * Uses the same getByName lookup that the signing paths use with serial numbers.
     */
    public boolean tokenExists(String nickname) {
        return store.tokenStore.getByName(nickname) != null;
    }

    /**
     * True only if every byte is ASCII 0-9, a-z or A-Z. An empty array gives true, and a null
     * array throws when its length is read.
     */
    public final boolean isAlphanumeric(byte[] value) {
        for (int i = 0; i < value.length; i++)
            if ((value[i] < 0x30 || value[i] > 0x39) && (value[i] < 0x61 || value[i] > 0x7a) && (value[i] < 0x41 || value[i] > 0x5a)) {
                return false;
            }
        return true;
    }

    /**
     * True only for ASCII digits 0-9; an empty array gives true.
     */
    public final boolean isDigits(byte[] value) {
        for (int i = 0; i < value.length; i++)
            if (value[i] < 0x30 || value[i] > 0x39) {
                return false;
            }
        return true;
    }

    /**
     * A null token fails with TransactionSigningException 2040, not InvalidParameterException as
     * in the signing methods.
     */
    public final void validateTxsToken(TokenMetadataHolder token) throws TransactionSigningException {
        SecurIdHelper.logVerbose(TAG, "validateTxsToken", "start");
        if (null == token) {
            SecurIdHelper.logWarn(TAG, "validateTxsToken", "token is null");
            throw new TransactionSigningException(2040);
        }

        // Only algorithm 4 may sign transactions. Any other algorithm fails with 2048.
        if (token.metadata.algorithm != 4) {
            SecurIdHelper.logWarn(TAG, "validateTxsToken", "invalid algorithm");
            throw new TransactionSigningException(2048);
        }
    }

    /**
     * Thin subclass that only forwards its arguments to the Otp constructor.
     */
    public static class OtpImpl extends Otp {
        public OtpImpl(String value, int optionalExpDate) {
            super(value, optionalExpDate);
        }
    }

    /**
     * Forwards to the TransactionSignature constructor, whose EncryptFailException it declares.
     */
    public static class TransactionSignatureImpl extends TransactionSignature {
        public TransactionSignatureImpl(byte[] signatureData) throws EncryptFailException {
            super(signatureData);
        }
    }

}
