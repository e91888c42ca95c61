/*
 * Data access contract for TokenRecord4 rows: read all, insert one or many, update, delete
 * selected or all.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface ProfileDao {
    List<TokenRecord4> getAll();

    void deleteAll();

    long insert(final TokenRecord4 account);

    void update(final TokenRecord4... accounts);

    List<Long> insertAll(final TokenRecord4... accounts);

    int delete(final TokenRecord4... accounts);
}
