/*
 * Keeps every record in two databases: the plain database holds the record itself, and the
 * encrypted database holds an encrypted copy. The id that the plain insert returns is copied into
 * the record's priority field, and that priority becomes the blob's id, so delete can find the
 * encrypted copy from priority alone. Write methods are synchronized on the repository, so writes
 * through one instance never interleave between the two databases. Reads go to the plain database
 * only.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link RecordDao2} that keeps each record in the plain database
 * and an encrypted copy of it in the encrypted database.
 */
public class FactorRepository implements RecordDao2 {

    /**
     * Unencrypted Database holding the records.
     */
    public MfaDatabasePlain plainDatabase;
    /**
     * Encrypted Database which stores encrypted serialized instance of {@link ServerRecord}.
     */
    public MfaDatabaseEncrypted encryptedDatabase;
    /**
     * Object of {@link PayloadCodec} used to turn {@link ServerRecord} into encrypted entities
     */
    public PayloadCodec converter;

    /**
     * Creates an instance of <code>FactorRepository</code>
     */
    public FactorRepository(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec converter) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.converter = converter;
    }

    @Override
    public synchronized long insert(ServerRecord factor) {
        // The plain insert must come first because its id becomes priority. Priority is set before
        // serialization, so the JSON copy carries it. For example, a returned id of 7 gives
        // priority 7 and blob id 7.
        Long aLong = plainDatabase.getDao2().insert(factor);
        factor.priority = aLong.intValue();
        String encryptString = this.converter.serializer.toJson(factor);
        BlobEntity encryptFactorToEntity = new BlobEntity();
        this.converter.encryptInto(factor.priority, encryptString, encryptFactorToEntity);
        encryptedDatabase.getDao2().insertItem(encryptFactorToEntity);
        return aLong;
    }

    @Override
    public ServerRecord getById(int id) {
        return this.plainDatabase.getDao2().getById(id);
    }

    @Override
    public List<ServerRecord> getAll() {
        return plainDatabase.getDao2().getAll();
    }

    @Override
    public synchronized List<Long> insertAll(ServerRecord... factors) {
        List<BlobEntity> blobEntities = new ArrayList<>();
        List<Long> longs = plainDatabase.getDao2().insertAll(factors);
        // Ids are paired with records by index, so this relies on the plain insertAll returning
        // one id per record in argument order.
        for (int i = 0; i < factors.length; i++) {
            ServerRecord minFunctionRecord = factors[i];
            minFunctionRecord.priority = longs.get(i).intValue();
            blobEntities.add(converter.encrypt(minFunctionRecord));
        }
        encryptedDatabase.getDao2().insertItems(blobEntities.toArray(new BlobEntity[blobEntities.size()]));
        return longs;
    }

    @Override
    public synchronized int delete(ServerRecord... factors) {
        List<BlobEntity> blobEntities = new ArrayList<>();
        int i = plainDatabase.getDao2().delete(factors);
        for (ServerRecord device : factors) {
            // Only the id is needed to remove the encrypted copy
            BlobEntity blobEntity = new BlobEntity();
            // priority holds the id set when the record was inserted, which is also the key of its
            // encrypted copy.
            blobEntity.id = device.priority;
            blobEntities.add(blobEntity);
        }
        encryptedDatabase.getDao2().deleteItems(blobEntities.toArray(new BlobEntity[blobEntities.size()]));
        return i;
    }

    @Override
    public synchronized void deleteAll() {
        this.plainDatabase.getDao2().deleteAll();
        this.encryptedDatabase.getDao2().clear();
    }

    @Override
    public synchronized void update(ServerRecord... factor) {
        List<BlobEntity> blobEntities = new ArrayList<>();
        // Every record is encrypted before either database is touched, so an exception from the
        // converter leaves both databases unchanged.
        for (ServerRecord device : factor) {
            blobEntities.add(converter.encrypt(device));
        }
        this.plainDatabase.getDao2().update(factor);
        this.encryptedDatabase.getDao2().updateItems(blobEntities.toArray(new BlobEntity[0]));
    }
}
