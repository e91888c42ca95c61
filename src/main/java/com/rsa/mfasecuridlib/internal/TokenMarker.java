package com.rsa.mfasecuridlib.internal;

/**
 * Marker interface.
 *
 */
public interface TokenMarker {}
