package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access for BlobRecordEntity rows; the varargs methods act on every record given.
 */
public interface RecordDao {

    long insert(BlobRecordEntity record);

    List<Long> insertAllGetIds(BlobRecordEntity... record);

    List<BlobRecordEntity> getAll();

    void delete(BlobRecordEntity... record);

    void clear();

    int update(BlobRecordEntity... record);
}
