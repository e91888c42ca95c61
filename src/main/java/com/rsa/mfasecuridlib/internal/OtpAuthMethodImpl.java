/*
 * Implements an OTP authentication method bound to one stored token: it loads the token record
 * from a DataStore, decodes it into an in-memory TokenMetadataHolder, and produces passcodes and
 * transaction signatures from it. The OTP, signing and disable entry points first check that the
 * method still exists in the store, and the signing ones also check that the token is not
 * disabled. Record handling then goes to a TokenSigner and the passcode math to TokenSigner2 or
 * OtpGenerator. Protection state lives in the authenticator record's expiresIn field; the add,
 * update and remove protection methods re-encrypt the seed, persist it, set that field and reload
 * tokenState so memory matches the store. PIN arrays passed to the OTP and signing methods are
 * cleared once placed in a SecretHolder.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DisabledTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidPinException;
import com.rsa.mfasecuridlib.exception.InvalidPinLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTokenOperationException;
import com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TokenMetadata;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Instances are tied to one method id and one token id fixed at construction; equality and hashing
 * depend only on the token serial number, ignoring case.
 */
public class OtpAuthMethodImpl extends OtpAuthMethod implements TaskCallback {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.j";
    /**
     * Id of the authentication method record, taken from its width field; every lookup of the
     * method and its authenticator record starts from it.
     */
    public final int methodId;
    public final String serialNumber;
    /**
     * Id of the token record, taken from the method record's extent; used to reload tokenState
     * after each protection change.
     */
    public final int tokenId;
    /**
     * Backs the SecretHolders that keep PINs and keys, and clears caller arrays and temporary keys
     * after use.
     */
    public final CryptoProvider2 secureMemory;
    /**
     * Supplies the seed and PIN keys for protected tokens; the constructor does not null-check it,
     * and getOtp rejects a null one with code 1207.
     */
    public final SecureKeyStore keySource;
    public final DataStore tokenStore;
    public final KeyManager2 cryptoProvider;
    /**
     * Decoded copy of the stored token; the protection methods replace it, and disableToken
     * mutates its metadata directly.
     */
    public TokenMetadataHolder tokenState;
    /**
     * Does record lookups, signatures and PIN checks; built in initialize from the same store and
     * key manager.
     */
    public TokenSigner passcodeGenerator;

    public OtpAuthMethodImpl(EncodedParams authenticationMethodRecord, DataStore dataStore, KeyManager2 cipherHelper,
      SecureKeyStore securedDataProvider) throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        // Only the store and key manager are required here; keySource may be null.
        if (cipherHelper == null || dataStore == null) {
            SecurIdHelper.logWarn(TAG, "authenticator method constructor data is null");
            throw new InvalidParameterException(1201);

        }
        this.methodId = authenticationMethodRecord.width;
        // Ids must be positive; a zero or negative width raises 1203 before any store access.
        if (methodId <= 0) {
            SecurIdHelper.logWarn(TAG, "authenticator method id isn't correct");
            throw new InvalidParameterException(1203);
        }
        this.tokenId = authenticationMethodRecord.extent;
        this.secureMemory = new CryptoProvider2();
        this.tokenStore = dataStore;
        this.keySource = securedDataProvider;
        this.cryptoProvider = cipherHelper;
        // initialize must run before serialNumber is read, since the serial comes from the decoded
        // token state; a missing token record raises TokenNotFoundException(1204) and aborts
        // construction.
        initialize(cipherHelper);
        this.serialNumber = this.tokenState.metadata.serialNumber;
    }

    /**
     * Presence is checked by serial number in the method store, not by methodId; the entry points
     * below reject with 1205 when this is false.
     */
    public final boolean exists() {
        return this.tokenStore.authMethodStore.getByName(serialNumber) != null;
    }

    /**
     * Reads the authenticator record fresh on each call, so a change persisted by the protection
     * methods is seen at once; a missing record counts as unprotected, and any expiresIn above
     * zero counts as protected.
     */
    public synchronized boolean isProtected() {
        boolean isProtected = false;
        ServerRecord authenticator = getMethodRecord();
        if (authenticator != null) {
            isProtected = authenticator.expiresIn > 0;
        }
        return isProtected;
    }

    /**
     * An authenticator whose version is 2 is treated as MFA: getNextOtp refuses such tokens, and
     * getOtp applies the PIN policy and protection-token checks only to them.
     */
    public synchronized boolean isMfaAuthenticator() {
        boolean mfaAuthenticator = false;
        ServerRecord authenticator = getMethodRecord();
        if (authenticator != null) {
            mfaAuthenticator = authenticator.version == 2;
        }
        return mfaAuthenticator;
    }

    /**
     * Uses the in-memory metadata, so a disableToken call on this instance is seen immediately;
     * any value above zero counts as disabled.
     */
    public final void validateNotDisabled() throws DisabledTokenException {
        if (this.tokenState.metadata.disabled > 0) {
            SecurIdHelper.logWarn(TAG, "validateTxOnDisabled", "token is disabled");
            throw new DisabledTokenException(1222);
        }
    }

    /**
     * Two lookups: the method record by methodId, then the authenticator record by that method
     * record's span; null when the method record is gone.
     */
    public final ServerRecord getMethodRecord() {
        EncodedParams authenticationMethodRecord = this.tokenStore.authMethodStore.getById(this.methodId);
        if (authenticationMethodRecord != null) {
            return this.tokenStore.authenticatorStore.getById(authenticationMethodRecord.span);
        }
        return null;
    }

    /**
     * Loads the token record by tokenId, decodes it with a fresh TokenMapper and builds the
     * TokenSigner. Later changes to the stored record reach this instance only when a protection
     * method reloads tokenState.
     */
    public final void initialize(KeyManager2 cryptoProvider) throws CryptoInitializationException,
            DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String stackName = "init";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        TokenRecord2 t = this.tokenStore.tokenStore.getById(this.tokenId);
        if (t == null) {
            throw new TokenNotFoundException(1204);
        }
        TokenMapper mapper = new TokenMapper(cryptoProvider, new CryptoProvider2());
        this.tokenState = mapper.fromRecord(t);
        this.passcodeGenerator = new TokenSigner(this.tokenStore, cryptoProvider);
    }


    /**
     * Deletes the stored token and then the method record; the token is found through the method
     * record's extent, and if the method record is already gone nothing is deleted. The in-memory
     * tokenState is left as it is.
     */
    @Override // from TaskCallback
    public synchronized void execute() {
        SecurIdHelper.logVerbose(TAG, "delete", "start");
        EncodedParams m = this.tokenStore.authMethodStore.getById(this.methodId);
        if (m != null) {
            TokenRecord2 t = this.tokenStore.tokenStore.getById(m.extent);
            if (t != null) {
                this.tokenStore.tokenStore.delete(new TokenRecord2[]{t});
            }
            this.tokenStore.authMethodStore.delete(new EncodedParams[]{m});
        }
    }

    /**
     * Protects an unprotected token (expiresIn 0) by encrypting its seed with sharedSecret; if the
     * token is already protected or the authenticator record is missing, it returns without doing
     * anything.
     */
    public synchronized void addProtection(byte[] sharedSecret) throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String stackName = "addProtection";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        ServerRecord authenticationMethodRecord = getMethodRecord();
        if (authenticationMethodRecord != null) {
            if (authenticationMethodRecord.expiresIn == 0) {
                TokenSigner signer = this.passcodeGenerator;
                TokenMetadataHolder state = this.tokenState;
                String signerTag = TokenSigner.TAG;
                SecurIdHelper.logVerbose(signerTag, stackName, "start");
                // The stored record is fetched by serial number only to learn its dbId and confirm
                // it exists; the seed itself comes from the in-memory state.
                TokenRecord2 current = signer.store.tokenStore.getByName(state.metadata.serialNumber);
                if (current == null) {
                    SecurIdHelper.logWarn(signerTag, stackName, "token not found");
                    throw new TokenNotFoundException(2041);
                }
                SecurIdHelper.logVerbose(signerTag, stackName, "token is not protected");
                byte[] seed = state.tokenRecord.decryptSecret();
                // The seed read from the in-memory holder is encrypted with the caller's shared
                // secret and written back into that holder before being mapped to a record.
                byte[] protectedSeed = signer.cryptoHelper.encrypt(seed, sharedSecret);
                state.tokenRecord.setSecret(protectedSeed);
                TokenRecord2 updated = new TokenMapper(signer.config, signer.cryptoHelper).toRecord(state);
                // Copying dbId onto the rebuilt record lets update address the existing stored
                // entry.
                updated.dbId = current.dbId;
                signer.store.tokenStore.update(new TokenRecord2[]{updated});
                // The flag is set only after the token record is stored; tokenState is then
                // reloaded from the store so the in-memory seed matches what was written.
                authenticationMethodRecord.expiresIn = 1;
                tokenStore.authenticatorStore.update(authenticationMethodRecord);
                TokenRecord2 t = this.tokenStore.tokenStore.getById(this.tokenId);
                this.tokenState = new TokenMapper(cryptoProvider, new CryptoProvider2()).fromRecord(t);
            }
        }
    }

    /**
     * Runs only on a protected token (expiresIn 1): the seed is decrypted with
     * existingSharedSecret and re-encrypted with newSharedSecret, and the protection flag stays 1.
     */
    public synchronized void updateProtection(byte[] existingSharedSecret, byte[] newSharedSecret) throws CryptoInitializationException,
            DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String stackName = "updateProtection";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        ServerRecord authenticationMethodRecord = getMethodRecord();
        if (authenticationMethodRecord != null) {
            if (authenticationMethodRecord.expiresIn == 1) {
                TokenSigner signer = this.passcodeGenerator;
                TokenMetadataHolder state = this.tokenState;
                String signerTag = TokenSigner.TAG;
                SecurIdHelper.logVerbose(signerTag, stackName, "start");
                TokenRecord2 current = signer.store.tokenStore.getByName(state.metadata.serialNumber);
                if (current == null) {
                    SecurIdHelper.logWarn(signerTag, stackName, "token not found");
                    throw new TokenNotFoundException(2041);
                }
                SecurIdHelper.logVerbose(signerTag, stackName, "token protected");
                byte[] protectedSeed = state.tokenRecord.decryptSecret();
                byte[] seed = signer.cryptoHelper.decrypt(protectedSeed, existingSharedSecret);
                byte[] reprotectedSeed = signer.cryptoHelper.encrypt(seed, newSharedSecret);
                state.tokenRecord.setSecret(reprotectedSeed);
                TokenRecord2 updated = new TokenMapper(signer.config, signer.cryptoHelper).toRecord(state);
                updated.dbId = current.dbId;
                signer.store.tokenStore.update(new TokenRecord2[]{updated});
                authenticationMethodRecord.expiresIn = 1;
                tokenStore.authenticatorStore.update(authenticationMethodRecord);
                TokenRecord2 t = this.tokenStore.tokenStore.getById(this.tokenId);
                this.tokenState = new TokenMapper(cryptoProvider, new CryptoProvider2()).fromRecord(t);
            }
        }
    }

    /**
     * Reverses addProtection: it decrypts the seed with secureData, stores the plain seed, sets
     * expiresIn to 0 and reloads tokenState; it does nothing when the token is not marked
     * protected.
     */
    public synchronized void removeProtection(byte[] secureData) throws CryptoInitializationException,
            DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String stackName = "removeProtection";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        ServerRecord authenticationMethodRecord = getMethodRecord();
        if (authenticationMethodRecord != null) {
            if (authenticationMethodRecord.expiresIn == 1) {
                TokenSigner signer = this.passcodeGenerator;
                TokenMetadataHolder state = this.tokenState;
                String signerTag = TokenSigner.TAG;
                SecurIdHelper.logVerbose(signerTag, stackName, "start");
                TokenRecord2 current = signer.store.tokenStore.getByName(state.metadata.serialNumber);
                if (current == null) {
                    SecurIdHelper.logWarn(signerTag, stackName, "token is not found");
                    throw new TokenNotFoundException(2041);
                }
                SecurIdHelper.logVerbose(signerTag, stackName, "token protected");
                byte[] protectedSeed = state.tokenRecord.decryptSecret();
                byte[] seed = signer.cryptoHelper.decrypt(protectedSeed, secureData);
                state.tokenRecord.setSecret(seed);
                TokenRecord2 updated = new TokenMapper(signer.config, signer.cryptoHelper).toRecord(state);
                updated.dbId = current.dbId;
                signer.store.tokenStore.update(new TokenRecord2[]{updated});
                authenticationMethodRecord.expiresIn = 0;
                tokenStore.authenticatorStore.update(authenticationMethodRecord);
                TokenRecord2 t = this.tokenStore.tokenStore.getById(this.tokenId);
                this.tokenState = new TokenMapper(cryptoProvider, new CryptoProvider2()).fromRecord(t);
            }
        }
    }

    /**
     * Marks the token disabled and persists it; afterwards validateNotDisabled raises 1222 and
     * computeOtp raises 1206.
     */
    @Override
    public synchronized void disableToken() throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String stackName = "disableToken";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new InvalidParameterException(1205);

        }
        TokenSigner signer = this.passcodeGenerator;
        TokenMetadataHolder state = this.tokenState;
        String signerTag = TokenSigner.TAG;
        SecurIdHelper.logVerbose(signerTag, stackName, "start");
        TokenRecord2 current = signer.store.tokenStore.getByName(state.metadata.serialNumber);
        if (current == null) {
            SecurIdHelper.logWarn(signerTag, stackName, "token not found");
            throw new TokenNotFoundException(2041);
        }
        // The in-memory flag is set before the record is written, so it stays set on this instance
        // even if the update throws.
        state.metadata.disabled = 1;
        TokenRecord2 updated = new TokenMapper(signer.config, signer.cryptoHelper).toRecord(state);
        updated.dbId = current.dbId;
        signer.store.tokenStore.update(new TokenRecord2[]{updated});
    }

    /**
     * Returns the passcode for the next time window (isNextWindow true). MFA authenticators are
     * rejected with 1214, and none of getOtp's policy or protection-token checks run here.
     */
    @Override
    public synchronized Otp getNextOtp(byte[] pinData) throws MfaException {
        String stackName = "getNextOtp";
        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new MfaException(1205);
        }
        if (isMfaAuthenticator()) {
            SecurIdHelper.logWarn(TAG, stackName, "otp is not supported for mfa authenticator");
            throw new InvalidTokenOperationException(1214);
        }
        SecurIdHelper.logVerbose(TAG, stackName, "for authenticator method with pin");
        return computeOtp(pinData, true);
    }

    /**
     * Requires the exact class and compares serial numbers ignoring case; returns false when
     * either serial is null, even when an instance is compared with itself.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that.getClass() != OtpAuthMethodImpl.class) {
            return false;
        }
        OtpAuthMethodImpl authMethod = (OtpAuthMethodImpl) that;
        if ((serialNumber != null) && (authMethod.serialNumber != null)) {
            return serialNumber.equalsIgnoreCase(authMethod.serialNumber);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the serial number feeds the hash, through SecurIdHelper.caseFoldedHash; a null
        // serial yields 31 * 17 + 0 = 527.
        int hash = 17;
        hash = 31 * hash + (this.serialNumber != null ? SecurIdHelper.caseFoldedHash(this.serialNumber) : 0);
        return hash;
    }


    /**
     * Decodes a transaction data payload for the token whose serial number is embedded in it; that
     * token is looked up in the store and need not be this instance's token.
     */
    @Override
    public synchronized HashMap<String, byte[]> getDataFromTransactionDataPayload(byte[] tdpData) throws CryptoException,
            CryptoInitializationException, DecryptFailException, DisabledTokenException, EncryptFailException,
            InvalidLengthException, InvalidParameterException, InvalidTdpLengthException, InvalidTokenOperationException,
            TokenNotFoundException, TransactionSigningException {
        String stackName = "getDataFromTDP";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new InvalidParameterException(1205);
        }
        // Existence is checked before the null payload, so a missing method reports 1205 even when
        // the data is null.
        if (tdpData == null) {
            SecurIdHelper.logWarn(TAG, stackName, "data is null");
            throw new InvalidParameterException(1221);
        }
        validateNotDisabled();
        TdpParser tdpParser = new TdpParser(tdpData);
        // MAC validation is turned off before process(), and the parse is used here to read the
        // embedded serial number.
        tdpParser.validateMac = false;
        tdpParser.process();
        String serialNumber = tdpParser.serialNumber;
        TokenSigner signer = this.passcodeGenerator;
        String signerTag = TokenSigner.TAG;
        SecurIdHelper.logVerbose(signerTag, "getDataFromTdp", "start");
        SecurIdHelper.logVerbose(signerTag, "getTokenRecord", "start");
        // The embedded serial must be 1 to 12 characters and pass TokenRecordManager.isNumeric;
        // for example "000123456789" passes, while a 14-character serial raises 2040.
        if (serialNumber == null || serialNumber.length() > 12 || serialNumber.length() == 0
                || !TokenRecordManager.isNumeric(serialNumber)) {
            SecurIdHelper.logWarn(signerTag, "validateSerialNumber", "data is invalid");
            throw new InvalidParameterException(2040);
        }
        TokenRecord2 record = signer.store.tokenStore.getByName(serialNumber);
        if (record == null) {
            SecurIdHelper.logWarn(signerTag, "getTokenRecord", "token not found");
            throw new TokenNotFoundException(2041);
        }
        TokenMetadataHolder holder = new TokenMapper(signer.config, signer.cryptoHelper).fromRecord(record);
        // Only algorithm 4 tokens (logged as ALG_SIDC further down) can decode payloads; any other
        // algorithm raises 2048 before validateTxsToken runs.
        if (holder.metadata.algorithm != 4) {
            SecurIdHelper.logWarn(signerTag, "getDataFromTdp", "invalid algorithm");
            throw new InvalidTokenOperationException(2048);
        }
        // validateTxsToken checks the decoded token before TokenSigner2 decodes the payload,
        // reusing the TdpParser that was already processed.
        signer.validateTxsToken(holder);
        return new TokenSigner2(holder).getDataFromTdp(tdpData, tdpParser);
    }


    /**
     * Signs transactionData with this instance's tokenState after the existence and disabled
     * checks; the PIN holder is cleared in finally whether signing succeeds or throws.
     */
    @Override
    public synchronized TransactionSignature getSignature(byte[] pinData, byte[] transactionData) throws CryptoException,
            CryptoInitializationException, DecryptFailException, DisabledTokenException, EncryptFailException,
            InvalidLengthException, InvalidParameterException, InvalidPinException, InvalidPinLengthException,
            InvalidTxDataLengthException, TokenNotFoundException, TransactionSigningException {
        String stackName = "getSignature";
        SecurIdHelper.logVerbose(TAG, stackName, "start");

        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new InvalidParameterException(1205);
        }
        validateNotDisabled();
        SecretHolder secretHolder = new SecretHolder(this.secureMemory);

        try {
            secretHolder.setSecret(pinData);
            // Clears the caller's array once it is handed to the holder, so callers must not reuse
            // pinData afterwards.
            this.secureMemory.clear(pinData);
            return this.passcodeGenerator.generateSignature(this.tokenState, secretHolder, transactionData);
        } finally {
            secretHolder.clearSecrets();
        }
    }

    /**
     * Unlike getDataFromTransactionDataPayload, this signs only with this instance's token. The
     * payload's serial must match it ignoring case; otherwise the call raises 1220, including when
     * the payload has no serial, because equalsIgnoreCase(null) is false.
     */
    @Override
    public synchronized TransactionSignature getSignatureForTransactionDataPayload(byte[] pinData, byte[] tdp)
            throws CryptoException, CryptoInitializationException, DecryptFailException, DisabledTokenException,
            EncryptFailException, InvalidLengthException, InvalidParameterException, InvalidPinException,
            InvalidPinLengthException, InvalidTdpLengthException, InvalidTokenOperationException, TokenNotFoundException,
            TransactionSigningException {
        String stackName = "generateSignatureForTdp";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new InvalidParameterException(1205);
        }
        validateNotDisabled();
        SecretHolder secretHolder = new SecretHolder(this.secureMemory);

        try {
            secretHolder.setSecret(pinData);
            this.secureMemory.clear(pinData);
            TdpParser tdpParser = new TdpParser(tdp);
            tdpParser.validateMac = false;
            tdpParser.process();
            String serialNumber = tdpParser.serialNumber;
            if (!this.tokenState.metadata.serialNumber.equalsIgnoreCase(serialNumber)) {
                SecurIdHelper.logWarn(TAG, stackName, "serial number is not matching");
                throw new InvalidTokenOperationException(1220);
            }
            return this.passcodeGenerator.generateSignatureForTdp(this.tokenState, secretHolder, tdp, tdpParser);
        } finally {
            secretHolder.clearSecrets();
        }
    }

    /**
     * Returns the metadata object held in tokenState itself; a protection change replaces
     * tokenState, so a reference obtained earlier then no longer tracks this instance.
     */
    @Override
    public synchronized TokenMetadata getTokenMetadata() {
        return this.tokenState.metadata;
    }

    /**
     * Returns the current-window passcode. For MFA authenticators it first checks the PIN policy
     * against the protection flag; when the token is protected, it also requires a SignedToken
     * that verifies with the seed key and has not expired. Other authenticators go straight to
     * computeOtp.
     */
    @Override
    public synchronized Otp getOtp(byte[] secureData, OtpAuthProtectionToken otpAuthProtectionToken) throws MfaException {
        String stackName = "getOtp";
        if (!exists()) {
            SecurIdHelper.logWarn(TAG, stackName, "does not exist");
            throw new MfaException(1205);
        }
        if (isMfaAuthenticator()) {
            ServerRecord authenticator = getMethodRecord();
            if (authenticator != null) {
                // The policy is found by the authenticator's priority field. When policy.i is
                // above zero the token must be protected (1213); otherwise it must not be (1212).
                // A missing policy skips this check.
                ServerParameters policy = this.tokenStore.pinPolicyStore.getById(authenticator.priority);
                if (policy != null) {
                    if (policy.i > 0) {
                        if (!isProtected()) {
                            SecurIdHelper.logWarn(TAG, "checkForPinPolicy", "missing protection");
                            throw new MfaException(1213);
                        }
                    } else {
                        if (isProtected()) {
                            SecurIdHelper.logWarn(TAG, "checkForPinPolicy", "protection is not synchronized");
                            throw new MfaException(1212);
                        }
                    }
                }

            }

            if (isProtected()) {
                SecurIdHelper.logVerbose(TAG, stackName, "token is protected");
                if (otpAuthProtectionToken == null) {
                    SecurIdHelper.logWarn(TAG, "computeOtp", "otpAuthProtectionToken is null");
                    throw new InvalidParameterException(1210);
                }
                byte[] seedKey = null;
                SecureKeyStore secureDataProvider = this.keySource;
                // Only SignedToken instances can be verified, and a key source is required;
                // anything else is rejected with 1207.
                if ((secureDataProvider == null) || !(otpAuthProtectionToken instanceof SignedToken)) {
                    SecurIdHelper.logWarn(TAG, "computeOtp", "invalid configuration");
                    throw new InvalidParameterException(1207);
                }

                try {
                    seedKey = secureDataProvider.getSeedKey();
                    SignedToken signedToken = (SignedToken) otpAuthProtectionToken;

                    if (!signedToken.verify(seedKey)) {
                        SecurIdHelper.logWarn(TAG, "computeOtp", "key verification failed");
                        throw new InvalidParameterException(1208);
                    }
                    // The token counts as expired when now is strictly past expirationTime: with
                    // expirationTime 1000, now 1001 gives 1 > 0 and fails, while now 1000 still
                    // passes.
                    boolean isTokenExpired = System.currentTimeMillis() - signedToken.expirationTime > 0L;
                    if (isTokenExpired) {
                        SecurIdHelper.logWarn(TAG, "computeOtp", "expired protection token");
                        throw new InvalidParameterException(1209);
                    }
                } finally {
                    // The seed key is cleared on every exit, including the verification and expiry
                    // failures above.
                    this.secureMemory.clear(seedKey);
                }
            }
        }
        SecurIdHelper.logVerbose(TAG, stackName, "for authenticator method with pin ");
        return computeOtp(secureData, false);
    }

    /**
     * Computes the passcode for the current window or, with isNextWindow, the following one. It
     * moves the PIN into a holder, checks the disabled and expiry state, and derives a protection
     * key if the token is protected. Then, under the signer's lock, it validates the PIN and
     * builds the code with TokenSigner2 for algorithm 4 or OtpGenerator otherwise.
     */
    public final synchronized Otp computeOtp(byte[] pinData, boolean isNextWindow) throws CryptoException,
            DecryptFailException, DisabledTokenException, EncryptFailException, ExpiredTokenException,
            InvalidLengthException, InvalidParameterException, InvalidPinException, InvalidPinLengthException {
        String stackName = "computeOtp";
        SecurIdHelper.logVerbose(TAG, stackName, "start");
        // A null PIN becomes an empty one, which passes the short-PIN check and, for protected
        // tokens, selects the seed key instead of a PIN key.
        if (pinData == null) {
            SecurIdHelper.logInfo(TAG, stackName, "pin is null");
            pinData = new byte[0];

        }
        SecretHolder pinHolder = new SecretHolder(this.secureMemory);
        pinHolder.setSecret(pinData);
        this.secureMemory.clear(pinData);
        TokenRecord3 tokenRecord = this.tokenState.metadata;
        long timeMillis;
        if (tokenRecord != null) {
            // Expiry is checked at the time the passcode applies; for the next window with
            // interval 60, the check moves 60000 ms ahead.
            timeMillis = System.currentTimeMillis() + (isNextWindow ? (tokenRecord.interval * 1000L) : 0);
            if (tokenRecord.disabled > 0) {
                throw new DisabledTokenException(1206);
            }
            // A token past its expiration date is still allowed when that date falls on
            // 2035/12/31, comparing year, month and day via Calendar. Any other date, or a parse
            // failure, raises ExpiredTokenException(1202).
            if (tokenRecord.isTokenExpired(timeMillis)) {
                boolean expired = true;
                String internalExpirationDate = "2035/12/31";
                DateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd");
                dateFormater.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                int d1=0,d2=0,m1=0,m2=0,y1=0,y2=0;
                boolean yearmonthdaydiff = false;
                try {

                    Date tokenExpirationDate = new Date(tokenRecord.expirationDate);
                    Date internalExpirationDate1 = dateFormater.parse(internalExpirationDate);
                    Calendar tokenExpirationDateCal = Calendar.getInstance();
                    tokenExpirationDateCal.setTime(tokenExpirationDate);
                    d1 = tokenExpirationDateCal.get(Calendar.DATE);
                    m1 = tokenExpirationDateCal.get(Calendar.MONTH);
                    y1 = tokenExpirationDateCal.get(Calendar.YEAR);
                    Calendar intExpirationDateCal = Calendar.getInstance();
                    intExpirationDateCal.setTime(internalExpirationDate1);
                    d2 = intExpirationDateCal.get(Calendar.DATE);
                    m2 = intExpirationDateCal.get(Calendar.MONTH);
                    y2 = intExpirationDateCal.get(Calendar.YEAR);
                    yearmonthdaydiff = (d1 == d2) && (m1 == m2) && (y1 == y2);
                    expired = !yearmonthdaydiff;
                } catch (ParseException pe) {
                    // the token stays expired
                }

                if (expired) {
                    SecurIdHelper.logWarn(TAG, stackName, "token is expired");
                    throw new ExpiredTokenException(1202);
                }
            }

        }
        SecurIdHelper.logVerbose(TAG, stackName, "start retrieving otp");
        SecretHolder gK = null;
        // For protected tokens, the key that unlocks the stored seed comes from keySource: a PIN
        // key when PIN bytes were given, otherwise the seed key.
        if (isProtected()) {

            SecurIdHelper.logVerbose(TAG, stackName, "token is protected");
            gK = new SecretHolder(this.secureMemory);

            if (pinData.length > 0) {
                gK.setSecret(this.keySource.getPinKey(pinData));
            } else {
                gK.setSecret(this.keySource.getSeedKey());
            }
        }
        TokenSigner signer = this.passcodeGenerator;
        TokenMetadataHolder state = this.tokenState;
        // The time is read once and used for the seconds remaining, the OTP time and the generator
        // clock, so all three agree.
        long currentTimeMillis = System.currentTimeMillis();
        TokenSigner.OtpImpl otp;
        synchronized (signer) {
            String signerTag = TokenSigner.TAG;
            SecurIdHelper.logVerbose(signerTag, "getOtp", "start");
            if (state == null || currentTimeMillis < 0L) {
                SecurIdHelper.logWarn(signerTag, "getOtp", "data is null");
                throw new InvalidParameterException(2040);
            }
            byte[] pin = pinHolder.decryptSecret();
            if (pin == null) {
                SecurIdHelper.logWarn(signerTag, "getOtp", "pin data is null");
                throw new InvalidParameterException(2040);
            }
            TokenRecord3 record = state.metadata;
            // A PIN of 1 to 3 bytes is too short for any token; algorithm 4 allows at most 64
            // bytes and algorithm 1 at most 8, and an empty PIN passes. For example, a 9-byte PIN
            // on algorithm 1 raises 2042.
            boolean shortPin = pin.length > 0 && pin.length < 4;
            int algorithm = record.algorithm;
            boolean longPin = algorithm == 4 && pin.length > 64;
            boolean aesPin = algorithm == 1 && pin.length > 8;
            SecurIdHelper.logVerbose(signerTag, "getOtp", "params: short pin " + shortPin + " ; long pin " + longPin
                    + " ; aes pin" + aesPin);
            if (shortPin || longPin || aesPin) {
                SecurIdHelper.logWarn(signerTag, "getOtp", "invalid pin data");
                throw new InvalidPinLengthException(2042);
            }
            SecurIdHelper.logVerbose(signerTag, "getPinType", "start");
            // Character rules depend on tokenType: 33 (logged as pinpad) needs alphanumeric PINs
            // for algorithm 4 and digits for algorithm 1, and 31 (logged as FOB) needs
            // alphanumeric PINs. The PIN copy is cleared before each rejection.
            int pinStyle = record.tokenType;
            if (pinStyle == 33) {
                int pinAlgorithm = record.algorithm;
                if (pinAlgorithm == 4) {
                    if (!signer.isAlphanumeric(pin)) {
                        SecurIdHelper.logWarn(signerTag, "getPinType", "invalid pin for ALG_SIDC");
                        signer.cryptoHelper.clear(pin);
                        throw new InvalidPinException(2043);
                    }
                } else if (pinAlgorithm == 1 && !signer.isDigits(pin)) {
                    SecurIdHelper.logWarn(signerTag, "getPinType", "invalid pin for ALG_SIDA_TIME");
                    signer.cryptoHelper.clear(pin);
                    throw new InvalidPinException(2044);
                }
            } else if (pinStyle == 31 && !signer.isAlphanumeric(pin)) {
                SecurIdHelper.logWarn(signerTag, "getPinType", "invalid pin for PINSTYLE_FOB");
                signer.cryptoHelper.clear(pin);
                throw new InvalidPinException(2045);
            }
            int interval = record.interval;
            SecurIdHelper.logVerbose(signerTag, "getSecondsRemaining", "start");
            if (interval <= 0) {
                SecurIdHelper.logWarn(signerTag, "getSecondsRemaining", "token is null");
                throw new InvalidParameterException(2040);
            }
            // Gives the seconds left in the window, counted from the seconds into the UTC day.
            // With interval 30 and 45 s into the day, 45 % 30 = 15 leaves 15; at an exact boundary
            // it yields the full 30, so the range is 1 to interval.
            int secondsRemaining = interval - (int) (currentTimeMillis % 86400000L / 1000L) % interval;
            SecretHolder seedHolder = state.tokenRecord;
            // a protected seed is decrypted with the protection key first
            if (gK != null) {
                byte[] key = gK.decryptSecret();
                byte[] protectedSeed = seedHolder.decryptSecret();
                // If either the key or the stored seed cannot be read, the stored holder is used
                // unchanged.
                if (key != null && protectedSeed != null) {
                    byte[] seed = signer.cryptoHelper.decrypt(protectedSeed, key);
                    seedHolder = new SecretHolder(signer.cryptoHelper);
                    seedHolder.setSecret(seed);
                    signer.cryptoHelper.clear(seed);
                }
            }
            if (4 == record.algorithm) {
                SecurIdHelper.logVerbose(signerTag, "getOtp", "SecurIDLibConstants.ALG_SIDC");
                // For the next window the time is shifted by one interval, so the calculator sees
                // a time inside the following window.
                long otpTime = (long) (isNextWindow ? 1 : 0) * record.interval * 1000L + currentTimeMillis;
                TokenSigner2 calculator = new TokenSigner2(state);
                long timeStep = otpTime / 1000L / record.interval % 4L;
                String passcode;
                // The FOB style computes the code with an empty PIN and prefixes the raw PIN text;
                // other styles pass the PIN into the calculation itself.
                if (31 == pinStyle) {
                    SecurIdHelper.logVerbose(signerTag, "getOtp", "PINSTYLE_FOB");
                    byte[] emptyPin = new byte[0];
                    SecurIdHelper.logVerbose(signerTag, "computeShortOtp", "start");
                    String shortOtp = calculator.computeOtp(otpTime, emptyPin);
                    passcode = new String(pin) + shortOtp;
                } else {
                    SecurIdHelper.logVerbose(signerTag, "getOtp", "NOT FOB");
                    SecurIdHelper.logVerbose(signerTag, "computeShortOtp", "start");
                    passcode = calculator.computeOtp(otpTime, pin);
                }
                otp = new TokenSigner.OtpImpl(passcode, secondsRemaining);
            } else {
                SecurIdHelper.logVerbose(signerTag, "getOtp", "getPasscode");
                SecurIdHelper.logVerbose(signerTag, "getPasscode", "start");
                if (seedHolder == null) {
                    SecurIdHelper.logWarn(signerTag, "getPasscode", "data is null");
                    throw new InvalidParameterException(2040);
                }
                OtpGenerator calculator = new OtpGenerator();
                int otpLength = record.length;
                int[] digits = new int[otpLength];
                calculator.setLength(otpLength);
                byte[] pinCopy = pinHolder.decryptSecret();
                byte[] effectivePin;
                // In pinpad mode, a PIN longer than the OTP keeps only its last otpLength bytes:
                // otpLength 6 and PIN "12345678" give "345678". Otherwise the whole PIN is copied,
                // so in pinpad mode effectivePin never exceeds otpLength and the digit-adding loop
                // below stays in range.
                if (pinCopy.length > otpLength && record.tokenType == 33) {
                    SecurIdHelper.logVerbose(signerTag, "getPasscode", "pin pinpad mode");
                    effectivePin = new byte[otpLength];
                    System.arraycopy(pinCopy, pinCopy.length - otpLength, effectivePin, 0, otpLength);
                } else {
                    SecurIdHelper.logVerbose(signerTag, "getPasscode", "pin is not pinpad");
                    effectivePin = new byte[pinCopy.length];
                    System.arraycopy(pinCopy, 0, effectivePin, 0, pinCopy.length);
                }
                signer.cryptoHelper.clear(pinCopy);
                calculator.setInterval(record.interval);
                SecretHolder pinSecret = new SecretHolder(signer.cryptoHelper);
                pinSecret.setSecret(effectivePin);
                calculator.setSecret(pinSecret);
                int digitIndex = 0;
                calculator.setCounter(0);
                // The signer's IsoTime is set to the current time and aligned to the interval
                // before being handed to the generator; it is a field of the signer, used here
                // under the signer's lock.
                IsoTime clock = signer.attemptCounter;
                clock.timeMillis = currentTimeMillis;
                clock.computeFields();
                clock.computeFields();
                signer.attemptCounter.alignToInterval(record.interval);
                calculator.setTime(signer.attemptCounter);
                calculator.setAlgorithm(1);
                calculator.initialized = true;
                calculator.setSerialNumber(record.serialNumber);
                byte[] seed = seedHolder.decryptSecret();
                if (seed != null) {
                    SecurIdHelper.logVerbose(signerTag, "getPasscode", "seedData is not null = " + seed.length);
                    // A null seed is passed on as it is; a seed longer than 16 bytes raises 2049
                    // before setSeed.
                    if (seed.length > 16) {
                        throw new InvalidParameterException(2049);
                    }
                }
                calculator.setSeed(seed);
                signer.cryptoHelper.clear(seed);
                // computeCode returns ASCII digits, and subtracting 48 turns each into its value,
                // so the character "7" becomes 7.
                byte[] bytes = calculator.computeCode(isNextWindow ? 1 : 0).getBytes();
                for (int k = 0; k < bytes.length; k++) {
                    digits[k] = bytes[k] - 48;
                }
                StringBuffer buffer = new StringBuffer();
                int style = record.tokenType;
                if (style == 33) {
                    String pinpadTag = TokenSigner.TAG;
                    SecurIdHelper.logVerbose(pinpadTag, "getPasscode", "PINSTYLE_PINPAD");
                    SecurIdHelper.logVerbose(pinpadTag, "addPin", "start");
                    // the pin digits are added to the last otp digits, modulo 10
                    if (effectivePin.length > 0) {
                        // Digits are right-aligned: with OTP 12345678 and PIN "99", 7+9 = 16 gives
                        // 6 and 8+9 = 17 gives 7, so the result is 12345667.
                        int pinIndex = effectivePin.length - 1;
                        int position = otpLength - 1;
                        for (; pinIndex >= 0; pinIndex--) {
                            int pinDigit = (char) effectivePin[pinIndex] - 48;
                            digits[position] = (byte) ((digits[position] + pinDigit) % 10);
                            position--;
                        }
                    }
                } else if (style == 31) {
                    SecurIdHelper.logVerbose(TokenSigner.TAG, "getPasscode", "PINSTYLE_FOB");
                    // the pin is prepended unless it is made of zeros only
                    boolean hasNonZeroDigit = false;
                    for (byte pinByte : effectivePin) {
                        if (pinByte != 48) {
                            hasNonZeroDigit = true;
                            break;
                        }
                    }
                    // A PIN of "0000", or an empty PIN, adds nothing, while "1200" is placed
                    // before the OTP digits.
                    if (hasNonZeroDigit) {
                        buffer.append(new String(effectivePin));
                    }
                }
                signer.cryptoHelper.clear(effectivePin);
                for (; digitIndex < otpLength; digitIndex++) {
                    buffer.append(digits[digitIndex]);
                }
                String passcode = buffer.toString();
                otp = new TokenSigner.OtpImpl(passcode, secondsRemaining);
            }
            // Clears the PIN copy that was decrypted at the start of the locked block, after
            // either branch has built the passcode.
            signer.cryptoHelper.clear(pin);
        }

        pinHolder.clearSecrets();
        return otp;
    }
}
