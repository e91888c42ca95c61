/*
 * Persistence contract for DefaultResponse records covering insert, update, delete and full
 * listing. The insert methods return long row ids, and batch update returns an int count.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface RecordDao7 {
    public List<Long> insertRecords(DefaultResponse... records);

    public long insertRecord(DefaultResponse Id);

    public int updateRecords(DefaultResponse... records);

    public void deleteRecords(DefaultResponse... records);

    public void deleteAllRecords();

    public List<DefaultResponse> findAllRecords();
}
