package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access for the encrypted twin of the pin_policy table (ByteRecord rows).
 */
public interface ItemDao {
    long insert(ByteRecord record);

    List<Long> insertAll(ByteRecord... byteRecords);

    void delete(ByteRecord... byteRecords);

    int update(ByteRecord... byteRecords);

    List<ByteRecord> findAll();
}
