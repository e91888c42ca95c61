/*
 * Data access contract for RequestParams rows: insert, batch insert, delete, count, clear, list
 * all, and lookup by id or position.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Basic DAO interface.
 */
public interface TokenDao5 {
    long insert(RequestParams params);

    List<Long> insertAll(RequestParams... params);

    int delete(RequestParams... params);

    int count();

    void clear();

    List<RequestParams> getAll();

    RequestParams getById(int id);

    RequestParams getByPosition(int index);
}
