/*
 * Declares storage for PolicyRecord rows: single and bulk insert returning long ids, listing,
 * counted deletion, clearing and bulk update.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

// ---------------------------------------------------------------
// PolicyDao
// DAO for PolicyRecord rows
// ---------------------------------------------------------------
public interface PolicyDao {
    long insert(PolicyRecord record);

    List<PolicyRecord> getAll();

    List<Long> insertAll(PolicyRecord... records);

    int delete(PolicyRecord... records);

    void clear();

    void update(PolicyRecord... records);
}
