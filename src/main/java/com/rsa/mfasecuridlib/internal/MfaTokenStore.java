package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that writes tokens to the plain database and mirrors each write as a
 * record in the encrypted database. Reads are served from the plain database.
 * 
 */
public class MfaTokenStore implements TokenDao3 {

    /**
     * Public and non-final, so any caller can swap a database or the codec after construction.
     */
    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    public PayloadCodec mapper;

    /**
     * Constructs a new TokenDAO object given plain and encrypted databases on
     * top of data stored on a backing store.
     * 
     * @param plainDatabase
     *            The database containing decrypted information.
     * @param encryptedDatabase
     *            The database containing the encrypted records of tokens.
     * @param mapper
     *            The object converting tokens into encrypted records.
     */
    public MfaTokenStore(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec mapper) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = mapper;
    }

    /**
     * Updates the plain rows first, then mirrors one encrypted record per token. The return value
     * counts only plain rows, and the encrypted update's result is dropped.
     */
    @Override
    public synchronized int update(EncodedParams... tokens) {
        List<TokenRecord4> encryptedTokens = new ArrayList<TokenRecord4>();
        int count = plainDatabase.getDao1().update(tokens);
        for (EncodedParams token : tokens) {
            // the full token is encrypted into the mirrored record
            TokenRecord4 encryptedToken = mapper.encrypt(token);
            encryptedTokens.add(encryptedToken);
        }

        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        TokenRecord4[] encryptedTokensArray = new TokenRecord4[] {};
        encryptedTokensArray = encryptedTokens.toArray(encryptedTokensArray);
        encryptedDatabase.getDao1().update(encryptedTokensArray);
        return count;
    }

    /**
     * The plain insert must run first: its generated id is written into the token before
     * serializing, so the encrypted payload carries the same id.
     */
    @Override
    public synchronized long insert(EncodedParams token) {
        long id = plainDatabase.getDao1().insert(token);
        // Narrowed to int, so an id above Integer.MAX_VALUE wraps; 2147483648 becomes -2147483648.
        token.width = (int) id;
        String payload = mapper.serializer.toJson(token);
        TokenRecord4 encryptedToken = new TokenRecord4();
        mapper.encryptInto(token.width, payload, encryptedToken);
        encryptedDatabase.getDao1().insert(encryptedToken);
        return id;
    }

    /**
     * All reads come from the plain database only and are not synchronized.
     */
    @Override
    public EncodedParams getById(int id) {
        return plainDatabase.getDao1().getById(id);
    }

    @Override
    public EncodedParams getByName(String name) {
        return plainDatabase.getDao1().getByName(name);
    }

    @Override
    public List<EncodedParams> getAll() {
        return plainDatabase.getDao1().getAll();
    }

    @Override
    public EncodedParams findByName(String name) {
        return plainDatabase.getDao1().findByName(name);
    }

    @Override
    public List<EncodedParams> getAllByType(int type) {
        return plainDatabase.getDao1().getAllByType(type);
    }

    /**
     * Relies on ids coming back in the same order and count as tokens. A shorter list throws
     * IndexOutOfBoundsException after the plain rows are already written.
     */
    @Override
    public synchronized List<Long> insertAll(EncodedParams... tokens) {
        // Insert plain tokens to plain database.
        List<TokenRecord4> encryptedTokens = new ArrayList<TokenRecord4>();
        List<Long> ids = plainDatabase.getDao1().insertAll(tokens);

        for (int i = 0; i < tokens.length; i++) {
            // Set before encrypt so each encrypted record carries the id from the plain insert.
            tokens[i].width = ids.get(i).intValue();
            TokenRecord4 encryptedToken = mapper.encrypt(tokens[i]);
            encryptedTokens.add(encryptedToken);
        }
        TokenRecord4[] encryptedTokensArray = new TokenRecord4[] {};
        encryptedTokensArray = encryptedTokens.toArray(encryptedTokensArray);
        encryptedDatabase.getDao1().insertAll(encryptedTokensArray);
        return ids;
    }

    /**
     * Plain is cleared first. If that throws, the encrypted store is left as it was.
     */
    @Override
    public synchronized void clear() {
        plainDatabase.getDao1().clear();
        encryptedDatabase.getDao1().deleteAll();
    }

    @Override
    public int countByType(int type) {
        return plainDatabase.getDao1().countByType(type);
    }

    /**
     * All encrypted records are built before anything is deleted, so a failure in encrypt leaves
     * both stores untouched.
     */
    @Override
    public synchronized void delete(EncodedParams... tokens) {

        List<TokenRecord4> encryptedTokens = new ArrayList<TokenRecord4>();
        for (EncodedParams token : tokens) {
            TokenRecord4 encryptedToken = mapper.encrypt(token);
            encryptedTokens.add(encryptedToken);
        }

        plainDatabase.getDao1().delete(tokens);
        encryptedDatabase.getDao1().delete(encryptedTokens.toArray(new TokenRecord4[] {}));

    }
}
