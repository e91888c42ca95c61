/*
 * Exposes a fixed six-byte array as a constant for implementing classes.
 */
package com.rsa.mfasecuridlib.internal;

public interface SeedConstants {

    /**
     * Fixed seed bytes.
     */
    final byte [] seed = {
        0, 0, 0, 0, 0, 0
    };
}
