/*
 * Data access contract for LegacyAuthenticator rows, offering read-all, single and bulk insert
 * returning long values, update, selective delete and delete-all.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface TokenDao4 {
    List<LegacyAuthenticator> getAll();

    void deleteAll();

    long insert(final LegacyAuthenticator authenticator);

    void update(final LegacyAuthenticator... authenticators);

    List<Long> insertAll(final LegacyAuthenticator... authenticators);

    int delete(final LegacyAuthenticator... authenticators);
}
