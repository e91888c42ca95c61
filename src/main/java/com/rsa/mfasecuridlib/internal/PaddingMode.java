package com.rsa.mfasecuridlib.internal;

/**
 * Cipher padding modes
 */
public enum PaddingMode {
    /**
     * Spelled like the padding part of a Java cipher transformation string.
     */
    NoPadding,
    PKCS5Padding
}
