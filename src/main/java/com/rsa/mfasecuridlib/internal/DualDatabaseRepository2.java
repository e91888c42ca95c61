/*
 * Mirrors each tenant row between two databases, with the plain database as the source of row ids.
 * Every write goes to the plain database first. The id it assigns is written into the tenant's
 * status field, and mapper.encrypt then turns the tenant into a blob record that carries that id
 * into the encrypted database. Write methods are synchronized on this repository, so one call's
 * two writes are not interleaved with another call's. Count and lookup methods are not
 * synchronized and never touch the encrypted database.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each tenant row (NotificationPayload) in the plain database and an encrypted copy under the
 * same id in the encrypted database. All reads go to the plain database only.
 */
public class DualDatabaseRepository2 implements TokenDao11 {

    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    public PayloadCodec mapper;

    public DualDatabaseRepository2(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec mapper) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = mapper;
    }

    @Override
    public synchronized long insertToken(NotificationPayload tenant) {
        long id = plainDatabase.getDao11().insertToken(tenant);
        // The id is narrowed to int for the status field, so only ids within int range keep their
        // value there.
        tenant.status = (int) id;
        // This must come after status is set, because the encrypted copy takes its id from the
        // tenant. For example, a tenant given id 5 is stored encrypted under 5.
        encryptedDatabase.getDao11().insert(mapper.encrypt(tenant));
        return id;
    }

    @Override
    public synchronized List<Long> insertTokens(NotificationPayload... tenants) {
        // The returned ids are in the order of the tenants array, so ids.get(i) belongs to
        // tenants[i].
        List<Long> ids = plainDatabase.getDao11().insertTokens(tenants);
        for (int i = 0; i < tenants.length; i++) {
            tenants[i].status = ids.get(i).intValue();
        }
        // Encryption waits until every status has been filled, so all copies carry their new ids.
        encryptedDatabase.getDao11().insertBlobs(encryptAll(tenants));
        return ids;
    }

    @Override
    public synchronized void updateTokens(NotificationPayload... tenants) {
        plainDatabase.getDao11().updateTokens(tenants);
        // Each encrypted copy is rewritten under the id held in status, so a tenant must have gone
        // through insert first.
        encryptedDatabase.getDao11().updateBlobs(encryptAll(tenants));
    }

    @Override
    public synchronized int deleteTokens(NotificationPayload... tenants) {
        // Only the plain database's count is returned; the encrypted delete reports nothing.
        int count = plainDatabase.getDao11().deleteTokens(tenants);
        // only the id is needed to delete the encrypted copy
        BlobRecordEntity[] records = new BlobRecordEntity[tenants.length];
        for (int i = 0; i < tenants.length; i++) {
            records[i] = new BlobRecordEntity();
            // The status field holds the row id set at insert, which is also the encrypted copy's
            // id.
            records[i].id = tenants[i].status;
        }
        encryptedDatabase.getDao11().deleteBlobs(records);
        return count;
    }

    @Override
    public synchronized void deleteAllTokens() {
        plainDatabase.getDao11().deleteAllTokens();
        // Empties the whole encrypted table, keeping both databases empty together.
        encryptedDatabase.getDao11().clear();
    }

    @Override
    public int countTokens() {
        return plainDatabase.getDao11().countTokens();
    }

    @Override
    public List<NotificationPayload> findAllTokens() {
        return plainDatabase.getDao11().findAllTokens();
    }

    @Override
    public NotificationPayload findTokenById(int id) {
        return plainDatabase.getDao11().findTokenById(id);
    }

    @Override
    public NotificationPayload findTokenBySerial(String serialNumber) {
        return plainDatabase.getDao11().findTokenBySerial(serialNumber);
    }

    /**
     * Encrypts in argument order. No tenants gives an empty array, which the batch calls receive
     * as an empty varargs list.
     */
    private BlobRecordEntity[] encryptAll(NotificationPayload... tenants) {
        List<BlobRecordEntity> records = new ArrayList<>();
        for (NotificationPayload tenant : tenants) {
            records.add(mapper.encrypt(tenant));
        }
        return records.toArray(new BlobRecordEntity[0]);
    }
}
