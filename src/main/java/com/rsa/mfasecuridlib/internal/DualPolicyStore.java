/*
 * Keeps each ServerMessage in the plain database and a matching encrypted DefaultAuthEntity in the
 * encrypted one, linked by the plain row's id, which is stored in the message's attempts field.
 * Reads (findById, getAll, count) use only the plain database. Inserts write the plain row first
 * to learn its id, then encode the record through mapper and write it encrypted under that id.
 * Deletes build id-only encrypted entities from attempts. Every write method is synchronized on
 * the instance, so two writing threads sharing one store cannot interleave their two-database
 * steps.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

// --------------------------------------------------------------------
// A wrapper to store records in two databases,
// one contains plain data, the other encrypted ones
// --------------------------------------------------------------------
public class DualPolicyStore implements TransportCryptoKeyDao {


    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    /**
     * Its serializer turns records into JSON, and its encrypt helpers build the encrypted
     * entities.
     */
    public PayloadCodec mapper;

    public DualPolicyStore(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase,
                           PayloadCodec mapper) {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = mapper;
    }

    @Override
    public synchronized long insert(ServerMessage record) {
        // Must come first: the id the plain database returns becomes the encrypted row's id.
        Long val = this.plainDatabase.getDao13().insert(record);
        record.attempts = val.intValue();
        // Serialized only after attempts is set, so the JSON is built from the record carrying its
        // new id.
        String serialized = this.mapper.serializer.toJson(record);
        DefaultAuthEntity rec2 = new DefaultAuthEntity();
        this.mapper.encryptInto(record.attempts, serialized, rec2);
        this.encryptedDatabase.getDao13().insert(rec2);
        return val;
    }

    @Override
    public ServerMessage findById(int dbId) {
        return this.plainDatabase.getDao13().findById(dbId);
    }

    @Override
    public List<ServerMessage> getAll() {
        return this.plainDatabase.getDao13().getAll();
    }

    /**
     * The records are encoded before either database is touched. The plain rows are updated before
     * the encrypted ones.
     */
    @Override
    public synchronized void update(ServerMessage... records) {
        List<DefaultAuthEntity> recs = new ArrayList<DefaultAuthEntity>();
        for (ServerMessage plain : records) {
            DefaultAuthEntity rec = this.mapper.encrypt(plain);
            recs.add(rec);
        }
        this.plainDatabase.getDao13().update(records);
        this.encryptedDatabase.getDao13().update(recs.toArray(new DefaultAuthEntity[0]));

    }

    @Override
    public synchronized List<Long> insertAll(ServerMessage... records) {
        List<DefaultAuthEntity> recs = new ArrayList<DefaultAuthEntity>();
        // The ids come back in argument order, so ids.get(i) belongs to records[i]; each record
        // gets its id before it is encoded.
        List<Long> ids = this.plainDatabase.getDao13().insertAll(records);
        for (int i = 0; i < records.length; i++) {
            records[i].attempts = ids.get(i).intValue();
            DefaultAuthEntity rec = this.mapper.encrypt(records[i]);
            recs.add(rec);
        }
        this.encryptedDatabase.getDao13().insertAll(recs.toArray(new DefaultAuthEntity[0]));
        return ids;
    }

    @Override
    public synchronized void deleteAll() {
        this.plainDatabase.getDao13().deleteAll();
        this.encryptedDatabase.getDao13().deleteAll();
    }

    @Override
    public synchronized void deleteById(int dbId) {
        // The plain row is looked up first because its attempts value names the encrypted row; an
        // unknown dbId deletes nothing in either database.
        ServerMessage plain = this.plainDatabase.getDao13().findById(dbId);
        if (plain != null) {
            List<DefaultAuthEntity> recs = new ArrayList<DefaultAuthEntity>();
            this.plainDatabase.getDao13().deleteById(dbId);
            DefaultAuthEntity rec = new DefaultAuthEntity();
            rec.id = plain.attempts;
            recs.add(rec);
            this.encryptedDatabase.getDao13().delete(recs.toArray(new DefaultAuthEntity[0]));
        }
    }

    @Override
    public int count() {
        // Counts plain rows only.
        return this.plainDatabase.getDao13().count();
    }

    @Override
    public synchronized int delete(ServerMessage... records) {
        List<DefaultAuthEntity> recs = new ArrayList<DefaultAuthEntity>();
        // Only the plain delete's count is returned; the encrypted rows are removed by each
        // record's attempts value, which must still hold the id set at insert.
        int aux = this.plainDatabase.getDao13().delete(records);
        for (ServerMessage plain : records) {
            DefaultAuthEntity rec = new DefaultAuthEntity();
            rec.id = plain.attempts;
            recs.add(rec);
        }
        this.encryptedDatabase.getDao13().delete(recs.toArray(new DefaultAuthEntity[0]));
        return aux;
    }
}
