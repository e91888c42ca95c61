/*
 * Declares storage operations for RemotePayload: insert, bulk insert, find-all, find and delete by
 * int row id, and bulk update.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao6 {
    long insert(RemotePayload payload);

    List<Long> insertAll(RemotePayload... payloads);

    List<RemotePayload> findAll();

    RemotePayload findById(int rowId);

    void updateAll(RemotePayload... records);

    void deleteById(int rowId);
}
