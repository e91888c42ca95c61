/*
 * Keeps one lazily created, process-wide SecureRandom of type CTRDRBG from
 * CryptoProviders.getJsafeProvider, and fills caller buffers from it. getInstance is synchronized
 * so only one holder is created, and fillRandomBytes holds the instance lock so calls do not
 * overlap.
 */
package com.rsa.mfasecuridlib.internal;

import java.security.SecureRandom;

public class SecureRandomHolder {

    public static SecureRandomHolder instance = null;
    public SecureRandom random;

    public SecureRandomHolder() {
        try {
            random = SecureRandom.getInstance("CTRDRBG", CryptoProviders.getJsafeProvider());
            random.generateSeed(20);
        } catch (Exception e) {
            // Ignored: without a generator, fillRandomBytes leaves buffers unchanged.
        }
    }

    public static synchronized SecureRandomHolder getInstance() {
        if (instance == null) {
            instance = new SecureRandomHolder();
        }

        return instance;
    }

    public synchronized void fillRandomBytes(byte[] buf) {
        // Null or empty buffers are ignored.
        if (buf != null && buf.length != 0) {
            if (random != null) {
                random.nextBytes(buf);
            }
        }
    }
}
