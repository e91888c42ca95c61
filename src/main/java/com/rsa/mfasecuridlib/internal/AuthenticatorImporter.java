/*
 * Stores an imported token as a new authenticator. The token is written through TokenSigner first,
 * then an authenticator row and a row linking it to the token go into the DataStore. The result is
 * wrapped in a LocalAuthenticator over the same store and key manager. Each insert needs the id
 * from the one before, so the order is fixed: token, then authenticator, then link row.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;

import java.util.UUID;

/**
 * This class is responsible for importing authenticators.
 */
public class AuthenticatorImporter {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.o7";

    /**
     * Built in the constructor over the same dataStore and keyStore, so the imported token lands
     * in the store this class writes to.
     */
    public final TokenSigner tokenFactory;

    public final CryptoProvider serviceStore;
    public final DataStore dataStore;
    public final KeyManager2 keyStore;

    public AuthenticatorImporter(CryptoProvider serviceStore, KeyManager2 keyStore,
            DataStore dataStore) {
        this.serviceStore = serviceStore;
        this.dataStore = dataStore;
        this.keyStore = keyStore;
        this.tokenFactory = new TokenSigner(dataStore, keyStore);
    }

    /**
     * Imports the given token and stores it as a new authenticator in the internal database.
     *
     * @return the imported authenticator, represented as a {@link LocalAuthenticator} object.
     */
    public Authenticator importAuthenticator(TokenMetadataHolder token,
            String label) throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "importData", "start importing data for authenticator in database");

        // Only null falls back to the token's nickname; an empty label is kept as given.
        if (label == null){
            label = token.metadata.nickname;
        }

        int tokenID = this.tokenFactory.importToken(token);

        ServerRecord response = new ServerRecord();
        response.version = 1;
        response.token = label;
        // The record's token field receives the label, and its label field gets a fresh random
        // UUID.
        response.label = UUID.randomUUID().toString();

        // The generated row id is narrowed to int and copied into priority, so the returned
        // authenticator carries it.
        int authId = (int)this.dataStore.authenticatorStore.insert(response);
        response.priority = authId;

        // Links the token to the authenticator: extent holds the token id, span holds the
        // authenticator id, and type is fixed at 1.
        EncodedParams param = new EncodedParams();
        param.extent = tokenID;
        param.type = 1;
        param.span = authId;
        param.name = UUID.randomUUID().toString();

        param.width = (int)this.dataStore.authMethodStore.insert(param);

        SecurIdHelper.logVerbose(TAG, "importData", "data was successfully inserted in database for " + tokenID + ";" + authId + ";" + param.width);

        Authenticator toReturn = new LocalAuthenticator(response, this.dataStore, this.keyStore);

        SecurIdHelper.logInfo(TAG, "importData", "end importing data for authenticator in database");

        return toReturn;
    }
}
