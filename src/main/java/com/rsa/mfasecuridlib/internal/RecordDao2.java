/*
 * Data access contract for ServerRecord rows: fetch all or by integer id, insert one or several,
 * update, delete selected or all.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface RecordDao2 {
    List<ServerRecord> getAll();

    ServerRecord getById(final int id);

    List<Long> insertAll(final ServerRecord... records);

    long insert(final ServerRecord record);

    void update(final ServerRecord... records);

    int delete(final ServerRecord... records);

    void deleteAll();
}
