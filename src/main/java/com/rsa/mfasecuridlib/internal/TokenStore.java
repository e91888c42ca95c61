/*
 * Declares token persistence keyed by an untyped object id: list all tokens as an Enumeration,
 * find one, save one under an id, and delete one. Its checked exceptions come from
 * com.rsa.securidlib.exceptions rather than the mfasecuridlib exception package used by the other
 * files.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

public interface TokenStore {

    Enumeration listTokens() throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException,
            InvalidParameterException;

    Token findToken(Object objectId) throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException;

    void saveToken(Object objectId, Token token) throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException;

    /**
     * Deletion declares only database, parameter and not-found failures, none of the crypto
     * exceptions.
     */
    void deleteToken(Object objectId) throws DatabaseException, InvalidParameterException, TokenNotFoundException;

}
