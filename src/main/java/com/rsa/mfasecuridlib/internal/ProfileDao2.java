package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Storage access for TokenRecord5 rows, with no lookup by id; delete takes records, not ids.
 */
public interface ProfileDao2 {
    List<Long> insertAll(TokenRecord5... records);

    long insert(TokenRecord5 record);

    int delete(TokenRecord5... records);

    void deleteAll();

    List<TokenRecord5> getAll();
}
