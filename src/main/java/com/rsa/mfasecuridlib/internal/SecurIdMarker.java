package com.rsa.mfasecuridlib.internal;

/**
 * Type under which a {@link TokenSigner2} is handed to the TDP parser.
 */
public interface SecurIdMarker {}
