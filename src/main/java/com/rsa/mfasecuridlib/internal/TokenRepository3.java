/*
 * Writes each server record twice: first to the plain database, then an encrypted copy made by
 * PayloadCodec to the encrypted database. Reads and count use only the plain database. The write
 * methods are synchronized on the repository, so the two writes of one call are not interleaved
 * with another write through the same instance.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each server row (TokenRecord) in the plain database and an encrypted copy under the same id
 * in the encrypted database. All reads go to the plain database only.
 */
public class TokenRepository3 implements TokenDao8 {

    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    public PayloadCodec mapper;

    public TokenRepository3(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec mapper) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = mapper;
    }

    @Override
    public synchronized long insert(TokenRecord server) {
        // The plain insert runs first so that its generated id can be put on the record before
        // encryption, which gives both rows the same id.
        long id = plainDatabase.getDao8().insert(server);
        // The long id is narrowed to int, matching the record's id field.
        server.id = (int) id;
        encryptedDatabase.getDao8().insert(mapper.encrypt(server));
        return id;
    }

    @Override
    public TokenRecord findById(int id) {
        return plainDatabase.getDao8().findById(id);
    }

    @Override
    public TokenRecord findByName(String name) {
        return plainDatabase.getDao8().findByName(name);
    }

    @Override
    public List<TokenRecord> findAll() {
        return plainDatabase.getDao8().findAll();
    }

    @Override
    public TokenRecord findByPosition(int tenantId) {
        return plainDatabase.getDao8().findByPosition(tenantId);
    }

    @Override
    public int count() {
        return plainDatabase.getDao8().count();
    }

    @Override
    public synchronized void update(TokenRecord... servers) {
        plainDatabase.getDao8().update(servers);
        encryptedDatabase.getDao8().update(encryptAll(servers));
    }

    @Override
    public synchronized List<Long> insertAll(TokenRecord... servers) {
        // This assumes the returned ids are in the same order as the records, so ids.get(i)
        // belongs to servers[i].
        List<Long> ids = plainDatabase.getDao8().insertAll(servers);
        for (int i = 0; i < servers.length; i++) {
            servers[i].id = ids.get(i).intValue();
        }
        encryptedDatabase.getDao8().insertAll(encryptAll(servers));
        return ids;
    }

    @Override
    public synchronized int delete(TokenRecord... servers) {
        // The count returned covers only the plain rows.
        int count = plainDatabase.getDao8().delete(servers);
        // only the id is needed to delete the encrypted copy
        PolicyRecord[] records = new PolicyRecord[servers.length];
        for (int i = 0; i < servers.length; i++) {
            records[i] = new PolicyRecord();
            records[i].id = servers[i].id;
        }
        encryptedDatabase.getDao8().delete(records);
        return count;
    }

    @Override
    public synchronized void deleteAll() {
        plainDatabase.getDao8().deleteAll();
        // The encrypted side is emptied with clear, its own call for removing every row.
        encryptedDatabase.getDao8().clear();
    }

    /**
     * Records are encrypted in input order, so the result lines up index by index with the plain
     * rows.
     */
    private PolicyRecord[] encryptAll(TokenRecord... servers) {
        List<PolicyRecord> records = new ArrayList<>();
        for (TokenRecord server : servers) {
            records.add(mapper.encrypt(server));
        }
        return records.toArray(new PolicyRecord[0]);
    }
}
