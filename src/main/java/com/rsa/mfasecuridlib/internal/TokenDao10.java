/*
 * Storage contract for SyncEntry records, keyed by an int id for lookup and deletion, with bulk
 * insert and update.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao10 {
    long insert(SyncEntry token);

    SyncEntry getById(int tokenId);

    List<SyncEntry> getAll();

    List<Long> insertAll(SyncEntry... tokens);

    int deleteById(int id);

    void clear();

    void update(SyncEntry... tokens);
}
