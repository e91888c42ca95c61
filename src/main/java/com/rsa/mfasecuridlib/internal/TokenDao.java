/*
 * Declares operations on TokenRecord2 rows addressed by numeric id, by blob type or by the
 * serialNumber name: single and varargs insert, lookups, varargs update and delete, delete by
 * name, and clear.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao {

    long insert(TokenRecord2 tokenRecord2);

    int delete(TokenRecord2... tokenRecord2s);

    List<Long> insertAll(TokenRecord2... tokenRecord2s);

    List<TokenRecord2> getByType(int blobType);

    List<TokenRecord2> getAll();

    int deleteByName(String serialNumber);

    TokenRecord2 getByName(String serialNumber);

    TokenRecord2 getById(int id);

    int update(TokenRecord2... tokenRecord2s);

    void clear();
}
