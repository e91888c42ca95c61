/*
 * Data access contract for StoredRecord rows: insert, batch insert, delete, update, list all and
 * clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface MethodDao {
    long insert(StoredRecord params);

    List<Long> insertAll(StoredRecord... params);

    void delete(StoredRecord... params);

    int update(StoredRecord... params);

    List<StoredRecord> getAll();

    void clear();
}
