/*
 * Declares storage operations for EncodedParams rows: lookups by id, name or type, a per-type
 * count, single or bulk insert, update and delete, and a clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao3 {
    long insert(EncodedParams patchData);

    EncodedParams getByName(String name);

    List<EncodedParams> getAllByType(int i);

    EncodedParams getById(int id);

    EncodedParams findByName(String name);

    int countByType(int i);

    List<EncodedParams> getAll();

    List<Long> insertAll(EncodedParams... EncodedParamsArr);

    int update(EncodedParams... EncodedParamsArr);

    void clear();

    void delete(EncodedParams... EncodedParamsArr);
}
