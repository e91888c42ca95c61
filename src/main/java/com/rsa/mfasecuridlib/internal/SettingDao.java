/*
 * Declares storage operations for UserRecord rows: a count, lookups by id, key or key pair, a
 * range query, bulk delete, insert and update, and a clear. Delete and insert return numbers,
 * while update returns nothing.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface SettingDao {
    int count();

    void clear();

    UserRecord getByIdOrNull(int id);

    UserRecord getByKey(String key);

    UserRecord findByPair(String type, String key);

    UserRecord findFirstByPair(String key, String val);

    int getSettingById(int i);

    List<UserRecord> getAll();

    List<UserRecord> getAllByRange(String key, String val);

    int delete(UserRecord... preferenceRecords);

    long insert(UserRecord credentialRecord);

    List<Long> insertAll(UserRecord... credentialRecordArr);

    void update(UserRecord... credentialRecordArr);
}
