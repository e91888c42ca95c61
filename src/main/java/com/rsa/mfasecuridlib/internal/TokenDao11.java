package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao11 {

    public List<Long> insertTokens(NotificationPayload... Ids);

    public long insertToken(NotificationPayload Id);

    public int updateTokens(NotificationPayload... Ids);

    public void deleteTokens(NotificationPayload... Ids);

    public void deleteAllTokens();

    public int countTokens();

    public List<NotificationPayload> findAllTokens();

    public NotificationPayload findTokenById(int id);

    public NotificationPayload findTokenBySerial(String serialNumber);
}
