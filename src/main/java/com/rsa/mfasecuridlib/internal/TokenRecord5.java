package com.rsa.mfasecuridlib.internal;

/**
 * A row of the encrypted twin of the device table.
 */
public class TokenRecord5 extends KeyBlob {
}
