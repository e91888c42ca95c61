/*
 * Declares operations on ServerMessage entities: insert, bulk insert, lookup and delete by int id,
 * listing, update, counting and clearing. DataStore exposes its DualPolicyStore through this type.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Store operations for {@link ServerMessage} entities.
 */
public interface TransportCryptoKeyDao {
    long insert(ServerMessage entity);

    ServerMessage findById(int entityId);

    List<ServerMessage> getAll();

    void update(ServerMessage... entity);

    List<Long> insertAll(ServerMessage... entities);

    void deleteAll();

    void deleteById(int entityId);

    int count();

    int delete(ServerMessage... entities);
}
