package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------
// DualTokenStore
// Wrapper that accepts TokenRecord objects and maintains encrypted versions in a separate database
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

    /**
     * The plain row is inserted first to get its generated id. That id goes into token.dbId before
     * serializing, so the encrypted copy has the same key. If the encrypted insert throws, the
     * plain row stays.
     */
    @Override
    public synchronized long insert(TokenRecord token) {
        Long val = this.plainDatabase.getDao12().insert(token);
        // intValue keeps only the low 32 bits of the row id.
        token.dbId = val.intValue();
        String serialized = this.mapper.serializer.toJson(token);
        StoredRecord2 rec2 = new StoredRecord2();
        this.mapper.fillRecord2(token.dbId, serialized, rec2);
        this.encryptedDatabase.getDao12().insert(rec2);
        return val;
    }

    @Override
    public TokenRecord getById(int id) {
        // All reads come from the plain database only.
        return this.plainDatabase.getDao12().getById(id);
    }

    @Override
    public TokenRecord getByName(String name) {
        return this.plainDatabase.getDao12().getByName(name);
    }

    @Override
    public List<TokenRecord> getByType(int tokenType) {
        return this.plainDatabase.getDao12().getByType(tokenType);
    }

    @Override
    public List<TokenRecord> getAll() {
        return this.plainDatabase.getDao12().getAll();
    }

    @Override
    public int countByName(String name) {
        int aux = 0;
        TokenRecord plain = this.plainDatabase.getDao12().getByName(name);
        if (plain != null) {
            List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
            aux = this.plainDatabase.getDao12().countByName(name);
            StoredRecord2 rec = new StoredRecord2();
            rec.id = plain.dbId;
            recs.add(rec);
            this.encryptedDatabase.getDao12().delete(recs.toArray(new StoredRecord2[0]));
        }

        return aux;
    }

    @Override
    public int deleteAll(TokenRecord... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        for (TokenRecord plain : tokens) {
            StoredRecord2 rec = this.mapper.encodeRecord2(plain);
            recs.add(rec);
        }
        this.encryptedDatabase.getDao12().update(recs.toArray(new StoredRecord2[0]));
        return this.plainDatabase.getDao12().deleteAll(tokens);
    }

    /**
     * Only the synchronized methods are serialized against each other; the reads are not.
     */
    @Override
    public synchronized void clear() {
        this.plainDatabase.getDao12().clear();
        this.encryptedDatabase.getDao12().clear();
    }

    @Override
    public synchronized int insertAll(TokenRecord... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        int aux = this.plainDatabase.getDao12().insertAll(tokens);
        for (TokenRecord plain : tokens) {
            StoredRecord2 auxRec = new StoredRecord2();
            auxRec.id = plain.dbId;
            recs.add(auxRec);
        }
        this.encryptedDatabase.getDao12().delete(recs.toArray(new StoredRecord2[0]));
        return aux;
    }

    /**
     * The ids list must match tokens in length and order, because each token gets its id before it
     * is encoded.
     */
    @Override
    public synchronized List<Long> insertAllGetIds(TokenRecord... tokens) {
        List<StoredRecord2> recs = new ArrayList<StoredRecord2>();
        List<Long> aux = this.plainDatabase.getDao12().insertAllGetIds(tokens);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i].dbId = aux.get(i).intValue();
            StoredRecord2 rec = this.mapper.encodeRecord2(tokens[i]);
            recs.add(rec);
        }
        this.encryptedDatabase.getDao12().insertAll(recs.toArray(new StoredRecord2[0]));
        return aux;
    }

}
