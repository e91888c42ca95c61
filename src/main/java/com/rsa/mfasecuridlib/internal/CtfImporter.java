/*
 * Imports a CTF token string as an Authenticator. importCtfToken checks its input and refuses when
 * the inherited tokenFactory reports a lockout. It then places the secret in a SecretHolder bound
 * to the inherited serviceStore and parses the token through a CtfTokenFactory builder. Finally it
 * rejects serial numbers that are already stored and passes the parsed metadata, with pkModulus,
 * to the inherited importAuthenticator.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DatabaseFullException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DuplicateTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

/**
 * Imports CTF tokens.
 */
public class CtfImporter extends AuthenticatorImporter {
    public static final String TAG6 = "com.rsa.mfasecuridlib.internal.l7";

    /**
     * The cast throws ClassCastException unless cipherParams is also a CryptoProvider.
     */
    public CtfImporter(MfaMarker cipherParams, KeyManager2 keyManager2, DataStore mfaDataManager) {
        super((CryptoProvider) cipherParams, keyManager2, mfaDataManager);
    }

    /**
     * Import given token
     *
     * @param otpAuthSpecification CTF token metadata
     * @throws DatabaseFullException         database is full
     * @throws DuplicateTokenException       token serial number duplicates
     */
    public Authenticator importCtfToken(KeyedOtpAuthSpecification otpAuthSpecification, String pkModulus) throws CryptoInitializationException, DatabaseFullException, EncryptFailException, DecryptFailException, DuplicateTokenException, ExpiredTokenException, TokenImportFailureException, TokenNotFoundException, InvalidDeviceBindingException, UnsupportedTokenFormatException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG6, "process", "start processing ctf request");

        // key is what the builder parses and value is the secret; a null in either aborts with
        // code 2100 before the lockout check or any parsing.
        if (otpAuthSpecification == null || otpAuthSpecification.key == null || otpAuthSpecification.value == null) {
            throw b.a.a.a.a_2.a(TAG6, "process", "import ctf token processing has invalid paramteres error", 2100);
        }

        // check whether database is full
        if (tokenFactory.isLockedOut()) {
            SecurIdHelper.logWarn(TAG6, "process", "import ctf token processing database is full error");
            throw new DatabaseFullException(2101);
        }

        SecretHolder obfuscatedSecret = new SecretHolder(serviceStore);
        // getBytes uses the platform default charset. The plain copy is wiped right after
        // setSecret, so nothing below may read plainSecret.
        byte[] plainSecret = otpAuthSpecification.value.getBytes();
        obfuscatedSecret.setSecret(plainSecret);
        ((AesGcmCipher) serviceStore).secureWipe(plainSecret);

        // The builder and its TokenValidator each get their own DeviceIdGenerator over the same
        // dataStore and serviceStore.
        TokenBuilder4 builder = CtfTokenFactory.createTokenBuilder(otpAuthSpecification.key, new DeviceIdGenerator(dataStore, serviceStore), serviceStore, new TokenValidator(new DeviceIdGenerator(dataStore, serviceStore)));

        TokenMetadataHolder tokenMetadataHolder = builder.build(otpAuthSpecification.key, obfuscatedSecret);

        // check duplicated
        if (tokenFactory.tokenExists(tokenMetadataHolder.metadata.serialNumber)) {
            SecurIdHelper.logWarn(TAG6, "process", "import ctf token processing duplicated token error");
            throw new DuplicateTokenException(String.valueOf(2102), 2102, tokenMetadataHolder.metadata.serialNumber);
        }

        SecurIdHelper.logVerbose(TAG6, "process", "import ctf token done with next serial number: " + tokenMetadataHolder.metadata.serialNumber);
        Authenticator authenticator = importAuthenticator(tokenMetadataHolder, pkModulus);
        SecurIdHelper.logVerbose(TAG6, "process", "end processing ctf request");

        return authenticator;
    }
}
