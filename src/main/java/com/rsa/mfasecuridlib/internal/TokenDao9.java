package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Storage contract for ServerSettings rows: insert, lookup by id, list, update and clear.
 */
public interface TokenDao9 {
    long insert(ServerSettings settings);

    ServerSettings getById(int id);

    List<ServerSettings> getAll();

    void update(ServerSettings... records);

    List<Long> insertAll(ServerSettings... records);

    void clear();
}
