package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access for the `server` table (TokenRecord rows); ServerDaoImpl is its Room implementation.
 */
public interface TokenDao8 {
    long insert(TokenRecord server);

    TokenRecord findById(int id);

    TokenRecord findByName(String name);

    List<TokenRecord> findAll();

    void update(TokenRecord... servers);

    TokenRecord findByPosition(int tenantId);

    List<Long> insertAll(TokenRecord... servers);

    void deleteAll();

    int count();

    int delete(TokenRecord... servers);
}
