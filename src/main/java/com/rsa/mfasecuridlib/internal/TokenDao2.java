/*
 * Declares insert, update, bulk insert returning Long ids, delete, clear-all and list operations
 * on StoredRecord2 entities.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Store operations for {@link StoredRecord2} entities.
 */
public interface TokenDao2 {
    long insert(StoredRecord2 entity);

    int update(StoredRecord2... entity);

    List<Long> insertAll(StoredRecord2... entities);

    int delete(StoredRecord2... entity);

    void deleteAll();

    List<StoredRecord2> getAll();
}
