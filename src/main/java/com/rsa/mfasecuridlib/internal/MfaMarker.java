package com.rsa.mfasecuridlib.internal;

/**
 * Type under which the library hands its crypto helper (an {@link AesGcmCipher}) around.
 */
public interface MfaMarker {}
