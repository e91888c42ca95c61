package com.rsa.mfasecuridlib.internal;

/**
 * No null or failure behaviour is fixed by this contract.
 */
public interface ByteSource {

    /**
     * Read in bytes from the given source as a byte array
     */
    byte[] readBytes(String source);
}
