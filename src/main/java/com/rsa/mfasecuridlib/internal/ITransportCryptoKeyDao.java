package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access for the encrypted twin of the transport_crypto_key table (DefaultAuthEntity rows: id and the encrypted JSON).
 */
public interface ITransportCryptoKeyDao {
    long insert(DefaultAuthEntity params);

    List<Long> insertAll(DefaultAuthEntity... params);

    void delete(DefaultAuthEntity... params);

    int update(DefaultAuthEntity... params);

    List<DefaultAuthEntity> getAll();

    void deleteAll();
}
