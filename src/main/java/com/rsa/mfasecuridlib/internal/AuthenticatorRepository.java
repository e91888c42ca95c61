/*
 * Writes each UserRecord to two stores. The plain database is written first and assigns the id,
 * then an encrypted LegacyAuthenticator carrying that id goes into the encrypted database, so the
 * two rows can be matched by id. Inserts, batch inserts, deletes, updates and clear touch both
 * databases, while lookups and count consult only the plain side. Writes are synchronized on the
 * repository, so two writers never interleave their plain and encrypted steps; reads take no lock.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each UserRecord in the plain database and an encrypted copy under the same id in the
 * encrypted database. All reads go to the plain database only.
 */
public class AuthenticatorRepository implements SettingDao {

    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    /**
     * Serializes records to JSON and encrypts them into LegacyAuthenticator rows for the encrypted
     * database.
     */
    public PayloadCodec mapper;

    public AuthenticatorRepository(MfaDatabasePlain settingDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec authenticatorMapper) {
        this.plainDatabase = settingDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.mapper = authenticatorMapper;
    }

    @Override
    public synchronized long insert(UserRecord setting) {
        Long id = plainDatabase.getDao14().insert(setting);
        // The id must be set before serializing, or the JSON and the encrypted row would carry the
        // old id; the Long is narrowed to int, so ids beyond the int range would wrap.
        setting.id = id.intValue();
        PayloadCodec codec = this.mapper;
        String serialized = codec.serializer.toJson(setting);
        LegacyAuthenticator encrypted = new LegacyAuthenticator();
        codec.encryptInto(setting.id, serialized, encrypted);
        encryptedDatabase.getDao14().insert(encrypted);
        return id;
    }

    @Override
    public UserRecord getByKey(String authenticatorName) {
        return plainDatabase.getDao14().getByKey(authenticatorName);
    }

    @Override
    public List<UserRecord> getAll() {
        return plainDatabase.getDao14().getAll();
    }

    @Override
    public List<UserRecord> getAllByRange(String range, String uuid) {
        return plainDatabase.getDao14().getAllByRange(range, uuid);
    }

    @Override
    public synchronized List<Long> insertAll(UserRecord... authenticators) {
        ArrayList<LegacyAuthenticator> encryptResponseList = new ArrayList<>();
        List<Long> ids = plainDatabase.getDao14().insertAll(authenticators);
        // The returned ids are matched by position, so ids.get(i) becomes the id of
        // authenticators[i]; for example the second record gets ids.get(1).
        for (int i = 0; i < authenticators.length; i++) {
            authenticators[i].id = ids.get(i).intValue();
            encryptResponseList.add(mapper.encrypt(authenticators[i]));
        }
        encryptedDatabase.getDao14().insertAll(encryptResponseList.toArray(new LegacyAuthenticator[0]));
        return ids;
    }

    @Override
    public synchronized int delete(UserRecord... authenticators) {
        ArrayList<LegacyAuthenticator> encryptResponseList = new ArrayList<>();
        // The returned count covers plain rows only; the result of the encrypted delete is not
        // used.
        int count = plainDatabase.getDao14().delete(authenticators);
        // only the id is needed to delete the encrypted copy
        for (UserRecord authenticator : authenticators) {
            LegacyAuthenticator entry = new LegacyAuthenticator();
            entry.id = authenticator.id;
            encryptResponseList.add(entry);
        }
        encryptedDatabase.getDao14().delete(encryptResponseList.toArray(new LegacyAuthenticator[0]));
        return count;
    }

    @Override
    public UserRecord getByIdOrNull(int id) {
        return plainDatabase.getDao14().getByIdOrNull(id);
    }

    @Override
    public UserRecord findByPair(String name, String server) {
        return plainDatabase.getDao14().findByPair(name, server);
    }

    @Override
    public int getSettingById(int id) {
        return plainDatabase.getDao14().getSettingById(id);
    }

    @Override
    public synchronized void clear() {
        // The plain table is emptied first, then every encrypted row, so both sides end empty
        // together.
        plainDatabase.getDao14().clear();
        encryptedDatabase.getDao14().deleteAll();
    }

    @Override
    public int count() {
        return plainDatabase.getDao14().count();
    }

    @Override
    public UserRecord findFirstByPair(String name, String server) {
        return plainDatabase.getDao14().findFirstByPair(name, server);
    }

    @Override
    public synchronized void update(UserRecord... settings) {
        ArrayList<LegacyAuthenticator> encryptResponseList = new ArrayList<>();
        // Every record is encrypted before either database is written, so an exception from
        // encrypt leaves both unchanged.
        for (UserRecord authenticator : settings) {
            encryptResponseList.add(mapper.encrypt(authenticator));
        }
        plainDatabase.getDao14().update(settings);
        encryptedDatabase.getDao14().update(encryptResponseList.toArray(new LegacyAuthenticator[0]));
    }
}
