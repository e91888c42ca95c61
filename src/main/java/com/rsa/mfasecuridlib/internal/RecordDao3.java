/*
 * Declares storage operations for CachedRecord: single and varargs insert returning long values,
 * find-all, delete, update returning an int, and clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 *  Data Access Object for CachedRecord.
 */
public interface RecordDao3 {
    long insert(CachedRecord record);

    List<Long> insertAll(CachedRecord...records);

    List<CachedRecord> findAll();

    void delete(CachedRecord...records);

    int update(CachedRecord...records);

   void clear();
}
