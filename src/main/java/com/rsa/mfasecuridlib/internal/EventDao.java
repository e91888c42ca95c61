/*
 * Declares the storage operations for DefaultAuthEntity rows: single and bulk insert, update,
 * delete, a full read and a clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface EventDao {
    long insert(DefaultAuthEntity authRecord);

    void delete(DefaultAuthEntity... authRecordArr);

    int update(DefaultAuthEntity... authRecordArr);

    void clear();

    List<DefaultAuthEntity> getAll();

    List<Long> insertAll(DefaultAuthEntity... authRecordArr);
}
