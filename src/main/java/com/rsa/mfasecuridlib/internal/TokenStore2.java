package com.rsa.mfasecuridlib.internal;

import java.util.List;

/** This TokenStore2 interface represent an storage accessor for token. */

public interface TokenStore2 {
    /**
     * @return token with specified id from the store
     */
    KeyValueRecord getToken(int id);

    /**
     * @return all tokens from the store
     */
    List<KeyValueRecord> getAllTokens();

    /**
     * Deletes the entries of the given type.
     * @return the number of entries deleted
     */
    int deleteByType(int type);

    /**
     * Inserts the tokens into store
     * @param tokens the tokens being inserted
     * @return the ids of entries
     */
    List<Long> addTokens(KeyValueRecord... tokens);

    /**
     * Removes the tokens from the token store
     * @param tokens the array of tokens being deleted
     */
    void removeTokens(KeyValueRecord... tokens);

    /** Remove all tokens */
    void clearTokens();

    /**
     * Inserts a token into store
     * @param token the token being inserted
     * @return the id of entry
     */
    long addToken(KeyValueRecord token);
}
