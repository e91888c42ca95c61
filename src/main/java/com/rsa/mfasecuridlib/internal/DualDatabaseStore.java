/*
 * Implements TokenDao10 over two Room databases. Each write to the plain database is repeated in
 * the encrypted one as a DefaultResponse record built by PayloadCodec. The plain insert must run
 * first because its generated id is stored in the entry's offset, and the offset is the id of the
 * matching encrypted record. The write methods are synchronized on the store, so two writers never
 * interleave their plain and encrypted steps.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps SyncEntry rows in the plain database and an encoded copy in the encrypted one. Reads
 * come only from the plain copy.
 */
public class DualDatabaseStore implements TokenDao10 {

    public MfaDatabasePlain plainDatabase;

    public com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted encryptedDatabase;

    public PayloadCodec codec;

    public DualDatabaseStore(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec codec) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.codec = codec;
    }

    @Override
    public SyncEntry getById(int id) {
        return this.plainDatabase.getDao10().getById(id);
    }

    @Override
    public List<SyncEntry> getAll() {
        return this.plainDatabase.getDao10().getAll();
    }

    @Override
    public synchronized long insert(SyncEntry entry) {
        Long insert = plainDatabase.getDao10().insert(entry);
        // The generated row id is stored in entry.offset before serializing, so both the JSON and
        // the encrypted record carry it.
        entry.offset = insert.intValue();
        PayloadCodec codec = this.codec;
        String serialize = codec.serializer.toJson(entry);
        DefaultResponse response = new DefaultResponse();
        codec.encryptInto(entry.offset, serialize, response);
        encryptedDatabase.getDao10().insertRecord(response);
        return insert.longValue();
    }

    @Override
    public synchronized List<Long> insertAll(SyncEntry... entries) {
        ArrayList<DefaultResponse> arrayList;
        arrayList = new ArrayList<>();
        List<Long> insertAll = plainDatabase.getDao10().insertAll(entries);
        for (int index = 0; index < entries.length; index++) {
            // Ids come back in argument order, and each is stored in its own entry's offset before
            // that entry is encoded.
            entries[index].offset = insertAll.get(index).intValue();
            arrayList.add(this.codec.encrypt(entries[index]));
        }
        encryptedDatabase.getDao10().insertRecords(arrayList.toArray(new DefaultResponse[0]));
        return insertAll;
    }

    @Override
    public synchronized void clear() {
        plainDatabase.getDao10().clear();
        // Both tables are emptied, the plain one first.
        encryptedDatabase.getDao10().deleteAllRecords();
    }

    @Override
    public synchronized void update(SyncEntry... entries) {
        ArrayList<DefaultResponse> arrayList = new ArrayList<>();
        // Entries are encoded before their plain rows are updated.
        for (SyncEntry entry : entries) {
            arrayList.add(this.codec.encrypt(entry));
        }
        plainDatabase.getDao10().update(entries);
        encryptedDatabase.getDao10().updateRecords(arrayList.toArray(new DefaultResponse[0]));
    }

    @Override
    public synchronized int deleteById(int id) {
        // A missing row returns 0 and leaves the encrypted database untouched. Otherwise the
        // offset read here picks the encrypted record to delete.
        SyncEntry byId = this.plainDatabase.getDao10().getById(id);
        if (byId == null) {
            return 0;
        }
        ArrayList<DefaultResponse> arrayList = new ArrayList<>();
        int deleteById = this.plainDatabase.getDao10().deleteById(id);
        this.codec.getClass();
        DefaultResponse defaultResponse = new DefaultResponse();
        // Only the id is set, since the encrypted delete matches on it.
        defaultResponse.id = byId.offset;
        arrayList.add(defaultResponse);
        encryptedDatabase.getDao10().deleteRecords(arrayList.toArray(new DefaultResponse[0]));
        return deleteById;
    }
}
