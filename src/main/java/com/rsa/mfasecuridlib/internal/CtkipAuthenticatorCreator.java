/*
 * Imports a token through a CTKIP exchange described by a URL and an activation code, or refreshes
 * an existing token that has the same serial number. importCtkipToken validates the request, wires
 * a TokenBuilder5 with device-id, XML, time and validator helpers, and lets it produce the token
 * model. The serial number in that model decides the path: importAuthenticator for new tokens,
 * updateExistingToken for known ones. Storage goes through the inherited dataStore and
 * tokenFactory.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.CtkipException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidActivationCodeLengthException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidUrlException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidUrlLengthException;
import com.rsa.mfasecuridlib.exception.DatabaseFullException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import support.util.error.factory.StringUtils;

public class CtkipAuthenticatorCreator extends AuthenticatorImporter {
    public static final String TAG;

    // this field shows that token with the same serial number exists
    public boolean duplicateFound = false;

    /**
     * Handed to TokenBuilder5 unchanged; this class does not call it itself.
     */
    public final SecureVolleyClient timeProvider;

    public CtkipAuthenticatorCreator(CryptoProvider crypto, KeyManager2 keyStore, DataStore dataStore, SecureVolleyClient timeProvider) {
        super(crypto, keyStore, dataStore);
        this.timeProvider = timeProvider;
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.m7";
    }

    public Authenticator importCtkipToken(CtkipOtpAuthSpecification request, String nickname) throws CryptoInitializationException, CtkipException, DatabaseFullException, DecryptFailException, EncryptFailException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, TokenNotFoundException, UnsupportedTokenFormatException {
        // validation

        SecurIdHelper.logVerbose(TAG, "process", "start processing ctkip request");

        // The loop runs at most once and acts as a breakable block. A null request, activation
        // code or url breaks out to the generic 2300 error at the end; every other path returns or
        // throws inside the loop.
        while (true) {
            if (request == null)
                break;

            if (request.activationCode == null)
                break;

            if (request.url == null)
                break;

            // Examples: a 1025-character url gives 2303, and an empty activation code or one of 41
            // characters gives 2304. These length checks run before the scheme check.
            if (request.url.length() == 0 || request.url.length() > 1024) {

                SecurIdHelper.logWarn(TAG, "process", "import ctkip token url error");
                throw new CtkipInvalidUrlLengthException(2303);
            }

            if (request.activationCode.length() == 0 || request.activationCode.length() > 40) {

                SecurIdHelper.logWarn(TAG, "process", "import ctkip token activation code error");
                throw new CtkipInvalidActivationCodeLengthException(2304);
            }

            if (!isHttpUrl(request.url)) {
                SecurIdHelper.logWarn(TAG, "process", "import ctkip token not valid url error");
                throw new CtkipInvalidUrlException(2305);
            }

            // Lockout is checked only after the request is valid and before the token is built,
            // and it is reported as a full database (2301).
            if (this.tokenFactory.isLockedOut() == true) {
                SecurIdHelper.logWarn(TAG, "process", "import ctkip token processing database is full error");
                throw new DatabaseFullException(2301);
            }

            // processing
            DeviceIdGenerator deviceHashGetter = new DeviceIdGenerator(this.dataStore, this.serviceStore);
            // The validator gets its own DeviceIdGenerator, separate from the one passed directly
            // to the builder.
            TokenValidator ctkipActivationTokenValidator = new TokenValidator(new DeviceIdGenerator(this.dataStore, this.serviceStore));
            XmlParser ctkipXmlParser = new XmlParser();
            TokenBuilder5 tokenBuilder = new TokenBuilder5(new RsaBlockEncryptor(),
                                                            ctkipXmlParser,
                                                            this.timeProvider,
                                                            this.serviceStore,
                                                            deviceHashGetter,
                                                            ctkipActivationTokenValidator,
                                                            request.deviceBound);
            TokenMetadataHolder tokenModel = tokenBuilder.buildToken(request.url, request.activationCode);
            String serialNumber = tokenModel.metadata.serialNumber;

            // A duplicate serial replaces the stored token instead of failing, and duplicateFound
            // is set to true; this class never resets it to false.
            if (this.tokenFactory.tokenExists(serialNumber) == true) {
                SecurIdHelper.logWarn(TAG, "process", "end import ctkip token processing duplicated token");
                Authenticator updateExistingToken = updateExistingToken(tokenModel, nickname);
                this.duplicateFound = true;
                return updateExistingToken;
            }

            SecurIdHelper.logVerbose(TAG, "process", "import ctkip token done with next serial number: " + serialNumber);
            Authenticator importAuthenticator = importAuthenticator(tokenModel, nickname);
            SecurIdHelper.logVerbose(TAG, "process", "end processing ctkip request");
            return importAuthenticator;
        }
        throw StringUtils.createException(TAG, "process", "import ctkip token processing has invalid parameters error", 2300);
    }

    public final boolean isHttpUrl(String urlString ) {
        String lowercaseUrl = urlString.toLowerCase();
        return lowercaseUrl.startsWith("http://") || lowercaseUrl.startsWith("https://");
    }

    /**
     * Requires an auth method stored under the serial number whose span names an existing
     * authenticator; if either lookup fails, CtkipException 2306 is thrown before anything is
     * changed.
     */
    public Authenticator updateExistingToken(TokenMetadataHolder resultToken, String nickname)
            throws CryptoInitializationException, CtkipException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException
    {
        ServerRecord oldAuthenticator;

        SecurIdHelper.logVerbose( TAG, "replaceData", "start");

        String serialNumber = resultToken.metadata.serialNumber;
        EncodedParams oldAuthMethod = this.dataStore.authMethodStore.getByName( serialNumber);
        if (oldAuthMethod == null) {

            SecurIdHelper.logWarn( TAG, "replaceData", "null authMethod");
            throw new CtkipException(2306);
        } else if (   (oldAuthenticator = this.dataStore.authenticatorStore.getById( oldAuthMethod.span)) == null) {

            SecurIdHelper.logWarn( TAG, "replaceData", "null authenticator");
            throw new CtkipException(2306);
        } else {
            // The old token row is deleted before the new one is imported, and the auth method's
            // extent is then repointed at importToken's result.
            this.dataStore.tokenStore.deleteByName( serialNumber);
            // A supplied nickname always wins. With none, the stored nickname is kept unless it is
            // null, in which case the nickname from the new token metadata is used. Example: with
            // nickname null and "Work" stored, "Work" is kept.
            if (nickname != null) {
                oldAuthenticator.token = nickname;
                this.dataStore.authenticatorStore.update( oldAuthenticator);
            } else if (oldAuthenticator.token == null) {
                oldAuthenticator.token = resultToken.metadata.nickname;
                this.dataStore.authenticatorStore.update( oldAuthenticator);
            }

            oldAuthMethod.extent = this.tokenFactory.importToken( resultToken);
            this.dataStore.authMethodStore.update(new EncodedParams[]{oldAuthMethod});

            SecurIdHelper.logVerbose( TAG, "replaceData", "data was successfully updated in database for " + oldAuthMethod.extent + ";");

            // Wraps the existing authenticator record rather than a newly created one.
            Authenticator authenticator = new LocalAuthenticator( oldAuthenticator, this.dataStore, keyStore);

            SecurIdHelper.logVerbose( TAG, "replaceData", "end");
            return authenticator;
        }
    }
}
