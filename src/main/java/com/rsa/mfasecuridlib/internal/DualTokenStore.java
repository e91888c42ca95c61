/*
 * Keeps each TokenRecord2 in the plain database and a matching encrypted StoredRecord2 in the
 * encrypted one, linked by the plain row id held in the token's dbId. Lookups by id, name, type
 * and the full list read only the plain database. Inserts write the plain row first, copy its id
 * into dbId, then encode the token through mapper and insert it encrypted under that id. Updates
 * encode every token first and write the encrypted rows before the plain ones, returning the plain
 * count. Writes other than deleteByName are synchronized on the instance.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------
// DualTokenStore
// Wrapper that accepts TokenRecord2 objects and maintains encrypted versions in a separate database
// ---------------------------------------------------------------
public class DualTokenStore implements TokenDao {

    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    public PayloadCodec mapper;

    public DualTokenStore(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec mapper) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = mapper;
    }

    @Override
    public synchronized long insert(TokenRecord2 token) {
        // The plain insert supplies the id that the encrypted copy is stored under.
        Long val = this.plainDatabase.getDao12().insert(token);
        token.dbId = val.intValue();
        // Serialized after dbId is set, so the JSON is built from the token carrying its new id.
        String serialized = this.mapper.serializer.toJson(token);
        StoredRecord2 rec2 = new StoredRecord2();
        this.mapper.encryptInto(token.dbId, serialized, rec2);
        this.encryptedDatabase.getDao12().insert(rec2);
        return val;
    }

    @Override
    public TokenRecord2 getById(int id) {
        return this.plainDatabase.getDao12().getById(id);
    }

    @Override
    public TokenRecord2 getByName(String name) {
        return this.plainDatabase.getDao12().getByName(name);
    }

    @Override
    public List<TokenRecord2> getByType(int tokenType) {
        return this.plainDatabase.getDao12().getByType(tokenType);
    }

    @Override
    public List<TokenRecord2> getAll() {
        return this.plainDatabase.getDao12().getAll();
    }

    @Override
    public int deleteByName(String name) {
        int aux = 0;
        // The plain row is fetched first to learn its dbId; when no token has this name, neither
        // database changes and 0 is returned.
        TokenRecord2 plain = this.plainDatabase.getDao12().getByName(name);
        if (plain != null) {
            List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
            aux = this.plainDatabase.getDao12().deleteByName(name);
            StoredRecord2 rec = new StoredRecord2();
            rec.id = plain.dbId;
            recs.add(rec);
            this.encryptedDatabase.getDao12().delete(recs.toArray(new StoredRecord2[0]));
        }

        return aux;
    }

    @Override
    public synchronized int update(TokenRecord2... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        for (TokenRecord2 plain : tokens) {
            StoredRecord2 rec = this.mapper.encrypt(plain);
            recs.add(rec);
        }
        // Encrypted rows are updated before plain ones here; the result is the plain update's
        // count.
        this.encryptedDatabase.getDao12().update(recs.toArray(new StoredRecord2[0]));
        return this.plainDatabase.getDao12().update(tokens);
    }

    @Override
    public synchronized void clear() {
        // Empties both databases, using clear on the plain side and deleteAll on the encrypted
        // side.
        this.plainDatabase.getDao12().clear();
        this.encryptedDatabase.getDao12().deleteAll();
    }

    @Override
    public synchronized int delete(TokenRecord2... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        // The count returned covers only the plain database; encrypted rows go by each token's
        // dbId.
        int aux = this.plainDatabase.getDao12().delete(tokens);
        for (TokenRecord2 plain : tokens) {
            StoredRecord2 auxRec = new StoredRecord2();
            auxRec.id = plain.dbId;
            recs.add(auxRec);
        }
        this.encryptedDatabase.getDao12().delete(recs.toArray(new StoredRecord2[0]));
        return aux;
    }

    @Override
    public synchronized List<Long> insertAll(TokenRecord2... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        // The ids come back in argument order, so aux.get(i) is assigned to tokens[i] before it is
        // encoded.
        List<Long> aux = this.plainDatabase.getDao12().insertAll(tokens);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i].dbId = aux.get(i).intValue();
            StoredRecord2 rec = this.mapper.encrypt(tokens[i]);
            recs.add(rec);
        }
        this.encryptedDatabase.getDao12().insertAll(recs.toArray(new StoredRecord2[0]));
        return aux;
    }

}
