/*
 * Implements TokenStore over DataStore's token, auth-method and authenticator tables, converting
 * rows to and from Token objects through a TokenRecordConverter built from the given key manager
 * and crypto provider. Every TokenStore operation locks TokenRecordManager.class, so calls are
 * serialized across all instances, not just one. delete, save and find require ids whose string
 * form is 1 to 12 ASCII digits. delete and save also update a linked auth-method entry with the
 * same name and the ServerRecord it points to. listTokens returns only metadata and wipes the
 * converted tokens first.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Enumeration;
import java.util.Vector;

public class TokenRecordManager implements TokenStore {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.xa";

    public final DataStore tokenStore;
    public final TokenRecordConverter tokenAdapter;

    public TokenRecordManager(DataStore tokenStore, CryptoProvider cryptoProvider, KeyManager2 keyStore) {
        this.tokenStore = tokenStore;
        this.tokenAdapter = new TokenRecordConverter(keyStore, cryptoProvider);
    }

    /**
     * Checks the bytes of the default-charset encoding, so any non-ASCII character yields bytes
     * outside '0' to '9' and fails. An empty string returns true, which is why callers check
     * length separately. For example, "0123" is true and "12a" is false, and a null str throws
     * NullPointerException.
     */
    public static boolean isNumeric(String str) {
        byte[] data = str.getBytes();
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    //valid digit
                    break;
                default:
                    // invalid char
                    return false;
            }
        }
        // all digit
        return true;
    }

    @Override
    public Enumeration listTokens()
            throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException {

        SecurIdHelper.logVerbose(TAG, "getAllTokenMetadata", "start");

        synchronized (TokenRecordManager.class) {
            Vector<Token> suppliedTokenList = new Vector<>();

            // Only rows of type 1 are listed. Each one is fully converted, and decrypted where
            // needed, by the adapter.
            for (TokenRecord2 databaseRow : tokenStore.tokenStore.getByType(1)) {
                suppliedTokenList.add(tokenAdapter.convertRowSetToToken(databaseRow));
            }

            Vector<TokenMetadata> metaList = new Vector<>();

            metaList.clear();
            for (int i = 0; i < suppliedTokenList.size(); i++) {
                metaList.addElement(suppliedTokenList.elementAt(i).metadata);
            }

            SecurIdHelper.logVerbose(TAG, "getAllTokenMetadata", "end size" + suppliedTokenList.size());

            // Metadata references are collected before each token's owner is wiped, so callers
            // receive metadata but no live Token objects.
            for (Token token : suppliedTokenList) {
                token.owner.wipe();
            }
            suppliedTokenList.clear();
            return metaList.elements();
        }
    }

    @Override
    public void deleteToken(Object id)
            throws InvalidParameterException, TokenNotFoundException {

        SecurIdHelper.logVerbose(TAG, "deleteTokenRecord", "start");

        synchronized (TokenRecordManager.class) {
            // input data check
            if (id.toString().length() > 12 ||
                    id.toString().length() == 0 ||
                    !isNumeric(id.toString())) {
                SecurIdHelper.logWarn(TAG, "deleteTokenRecord", "data is invalid");
                throw new InvalidParameterException();
            }

            // remove the linked entry and its server record
            final EncodedParams httpEntry = tokenStore.authMethodStore.getByName(id.toString());
            if (httpEntry != null) {
                final ServerRecord serverRecord = tokenStore.authenticatorStore.getById(httpEntry.span);
                if (serverRecord != null) {
                    tokenStore.authenticatorStore.delete(serverRecord);
                }
                tokenStore.authMethodStore.delete(httpEntry);
            }


            // delete token
            TokenRecord2 dbRow = tokenStore.tokenStore.getByName(id.toString());
            int deleted = 0;
            if (dbRow != null) {
                // delete returns the number of rows removed. 0, like a missing row, leads to
                // TokenNotFoundException.
                deleted = tokenStore.tokenStore.delete(dbRow);
            }

            if (deleted == 0) {
                SecurIdHelper.logVerbose(TAG, "deleteTokenRecord", "no data found");
                throw new TokenNotFoundException();
            } else {
                SecurIdHelper.logVerbose(TAG, "deleteTokenRecord", "end");
            }
        }
    }

    @Override
    public void saveToken(Object id, Token token)
            throws
            CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException {

        SecurIdHelper.logVerbose(TAG, "updateTokenRecord", "start");

        synchronized (TokenRecordManager.class) {

            // input data check
            if (id.toString().length() > 12 ||
                    id.toString().length() == 0 ||
                    !isNumeric(id.toString())) {
                SecurIdHelper.logWarn(TAG, "updateTokenRecord", "data is invalid");
                throw new InvalidParameterException();
            }

            // The existing row supplies only dbId. Every other column is rebuilt from the supplied
            // token, so the update overwrites the stored row in place.
            TokenRecord2 record = tokenStore.tokenStore.getByName(id.toString());
            if (record == null) {
                SecurIdHelper.logWarn(TAG, "updateTokenRecord", "token is null");
                throw new TokenNotFoundException();
            }

            TokenRecord2 dbRow = tokenAdapter.tokenToDatabaseContent(token);
            dbRow.dbId = record.dbId;
            final long updatedCount = tokenStore.tokenStore.update(dbRow);
            // A zero update count is treated like a missing token even though the lookup just
            // found it.
            if (updatedCount == 0) {
                SecurIdHelper.logWarn(TAG, "updateTokenRecord", "no record is updated");
                throw new TokenNotFoundException();
            }

            final EncodedParams httpEntry = tokenStore.authMethodStore.getByName(id.toString());
            if (httpEntry != null) {
                final ServerRecord serverRecord = tokenStore.authenticatorStore.getById(httpEntry.span);
                if (serverRecord != null) {
                    // Keeps the linked ServerRecord's token field in step with the serial number
                    // just written to the token row.
                    serverRecord.token = dbRow.serialNumber;
                    tokenStore.authenticatorStore.update(serverRecord);
                }
            }
        }
    }

    @Override
    public Token findToken(Object id)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException {

        SecurIdHelper.logVerbose(TAG, "getTokenRecord", "start");

        synchronized (TokenRecordManager.class) {

            // input data check
            if (id.toString().length() > 12 || id.toString().length() == 0 || !isNumeric(id.toString())) {
                SecurIdHelper.logWarn(TAG, "getTokenRecord", "data is invalid");
                throw new InvalidParameterException();
            }

            TokenRecord2 dbRow = tokenStore.tokenStore.getByName(id.toString());
            if (dbRow == null) {
                SecurIdHelper.logWarn(TAG, "getTokenRecord", "token is null");
                throw new TokenNotFoundException();
            }

            // Unlike listTokens, the converted token is returned without being wiped, so the
            // caller holds its contents.
            final Token token = tokenAdapter.convertRowSetToToken(dbRow);
            SecurIdHelper.logVerbose(TAG, "getTokenRecord", "end");
            return token;
        }
    }

}
