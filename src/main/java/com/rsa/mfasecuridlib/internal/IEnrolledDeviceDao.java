package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access for the encrypted twin of the enrolled_device table (CachedRecord rows: id and the encrypted JSON).
 */
public interface IEnrolledDeviceDao {
    long insert(CachedRecord params);

    List<Long> insertAll(CachedRecord... params);

    void delete(CachedRecord... params);

    int update(CachedRecord... params);

    List<CachedRecord> getAll();

    void deleteAll();
}
