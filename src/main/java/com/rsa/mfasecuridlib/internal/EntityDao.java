/*
 * Data-access contract for ServerResponsePayload rows: the insert methods return long ids, update
 * returns an int count, and rows can be fetched by status or by id.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface EntityDao {
    List<Long> insertAll(ServerResponsePayload... payloads);

    long insert(ServerResponsePayload payload);

    int update(ServerResponsePayload... payloads);

    void deleteAll();

    void delete(ServerResponsePayload... payloads);

    List<ServerResponsePayload> getAll();

    List<ServerResponsePayload> findByStatus(int state);

    ServerResponsePayload findById(int id);
}
