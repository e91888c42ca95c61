/*
 * Persistence contract for NotificationPayload records: batch and single insert returning row ids,
 * update, delete returning a count, delete-all, a count, full listing, and lookups by numeric id
 * or serial number.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao11 {

    public List<Long> insertTokens(NotificationPayload... Ids);

    public long insertToken(NotificationPayload Id);

    public void updateTokens(NotificationPayload... Ids);

    public int deleteTokens(NotificationPayload... Ids);

    public void deleteAllTokens();

    public int countTokens();

    public List<NotificationPayload> findAllTokens();

    public NotificationPayload findTokenById(int id);

    public NotificationPayload findTokenBySerial(String serialNumber);
}
