/*
 * Stores KeyValueRecord objects in the plain database and keeps an encrypted StoredRecord copy of
 * each in the encrypted database under the same id. Writes go to the plain side first, because its
 * generated id is needed for the copy. Reads use only the plain side. The add, remove, update and
 * clear methods are synchronized on this instance; reads and deleteByType are not.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps records in a plain database ({@link MfaDatabasePlain}) and mirrors them, encrypted,
 * in a second database ({@link MfaDatabaseEncrypted}).
 */
public class TokenRepository implements TokenStore2 {
    public TokenRepository(MfaDatabasePlain tokenTable, MfaDatabaseEncrypted tokenDataTable, PayloadCodec dataManager) {
        plainDatabase = tokenTable;
        encryptedDatabase = tokenDataTable;
        converter = dataManager;
    }

    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    public PayloadCodec converter;

    @Override
    public synchronized long addToken(KeyValueRecord record) {

        // The plain insert generates the id. It is written to record.offset before serializing, so
        // both the JSON and the encrypted copy carry it.
        Long id = plainDatabase.getDao3().addToken(record);
        // intValue keeps only the low 32 bits of the generated id.
        record.offset = id.intValue();
        PayloadCodec codec = converter;
        String serialized = codec.serializer.toJson(record);
        StoredRecord encryptedRecord = new StoredRecord();
        codec.encryptInto(record.offset, serialized, encryptedRecord);

        encryptedDatabase.getDao3().insert(encryptedRecord);

        return id;
    }

    @Override
    public KeyValueRecord getToken(int identifier) {
        return plainDatabase.getDao3().getToken(identifier);
    }

    @Override
    public List<KeyValueRecord> getAllTokens() {
        return plainDatabase.getDao3().getAllTokens();
    }

    @Override
    public synchronized void removeTokens(KeyValueRecord... records) {
        List<StoredRecord> encryptedRecords = new ArrayList<>();
        for (KeyValueRecord record : records) {
            // All encrypted copies are built before either delete runs, so an exception from
            // encrypt leaves both databases unchanged.
            StoredRecord encryptedRecord = converter.encrypt(record);
            encryptedRecords.add(encryptedRecord);
        }

        // The plain rows are removed first; if the encrypted delete then fails, the plain rows
        // stay removed.
        plainDatabase.getDao3().removeTokens(records);
        encryptedDatabase.getDao3().delete(encryptedRecords.toArray(new StoredRecord[encryptedRecords.size()]));
    }

    /** Rewrites both copies in place by id (the plain DAO's removeTokens runs its update adapter). */
    public synchronized void update(KeyValueRecord... records) {
        List<StoredRecord> encryptedRecords = new ArrayList<>();
        for (KeyValueRecord record : records) {
            encryptedRecords.add(converter.encrypt(record));
        }
        plainDatabase.getDao3().removeTokens(records);
        encryptedDatabase.getDao3().update(encryptedRecords.toArray(new StoredRecord[0]));
    }

    @Override
    public int deleteByType(int identifier) {
        // An unknown identifier returns 0 and leaves both databases untouched. Otherwise the
        // result is the value returned by deleteByType.
        KeyValueRecord record = plainDatabase.getDao3().getToken(identifier);
        int flag = 0;

        if (null != record) {
            List<StoredRecord> encryptedRecords = new ArrayList<>();
            flag = plainDatabase.getDao3().deleteByType(identifier);
            // only the id is needed to address the encrypted copy
            StoredRecord encryptedRecord = new StoredRecord();
            encryptedRecord.id = record.offset;
            encryptedRecords.add(encryptedRecord);

            encryptedDatabase.getDao3().delete(encryptedRecords.toArray(new StoredRecord[encryptedRecords.size()]));
        }

        return flag;
    }

    @Override
    public synchronized List<Long> addTokens(KeyValueRecord... records) {
        List<StoredRecord> encryptedRecords = new ArrayList<>();

        // The ids must come back in the same number and order as records, because ids.get(i) gives
        // records[i] its offset; for example, ids [7, 8] give offsets 7 and 8.
        List<Long> ids = plainDatabase.getDao3().addTokens(records);

        for (int i = 0; i < records.length; i++) {
            records[i].offset = ids.get(i).intValue();
            StoredRecord encryptedRecord = converter.encrypt(records[i]);
            encryptedRecords.add(encryptedRecord);
        }

        // All copies go in one batch insert, after every record has its id.
        encryptedDatabase.getDao3().insertAll(encryptedRecords.toArray(new StoredRecord[encryptedRecords.size()]));

        return ids;
    }

    @Override
    public synchronized void clearTokens() {
        // Plain rows are cleared first; if the second clear fails, the encrypted copies remain.
        plainDatabase.getDao3().clearTokens();
        encryptedDatabase.getDao3().clear();
    }
}
