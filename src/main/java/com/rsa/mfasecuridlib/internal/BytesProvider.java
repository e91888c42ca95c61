package com.rsa.mfasecuridlib.internal;

/**
 * These are internal classes.
 *
 * @hide
 */
public interface BytesProvider {

    // provide byte contents
    byte[] getBytes();
}
