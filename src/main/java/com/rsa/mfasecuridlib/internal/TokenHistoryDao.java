package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Storage contract for DefaultRecord2 history entries, which offers no per-id lookup or deletion;
 * entries are only inserted, listed, updated or cleared as a whole.
 */
public interface TokenHistoryDao {
    long insert(DefaultRecord2 tokenHistory);

    List<DefaultRecord2> getAll();

    List<Long> insertAll(DefaultRecord2... tokenHistories);

    void clear();

    void update(DefaultRecord2... tokenHistories);
}
