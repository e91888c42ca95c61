/*
 * Declares storage operations on BlobRecordEntity rows: single and varargs insert, read-all,
 * varargs delete and update, and clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface RecordDao {

    long insert(BlobRecordEntity record);

    List<Long> insertBlobs(BlobRecordEntity... record);

    List<BlobRecordEntity> getAll();

    int deleteBlobs(BlobRecordEntity... record);

    void clear();

    void updateBlobs(BlobRecordEntity... record);
}
