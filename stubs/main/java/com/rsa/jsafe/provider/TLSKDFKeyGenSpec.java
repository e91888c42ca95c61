/*
 * Stand-in for the Crypto-J TLS KDF key spec (outside toolkit, not available): the input of the
 * TLS PRF: output length in bits, secret, label and seed.
 */
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public final class TLSKDFKeyGenSpec implements KeySpec {
    private final int bits;
    private final byte[] secret;
    private final byte[] label;
    private final byte[] seed;

    public TLSKDFKeyGenSpec(int bits, byte[] secret, byte[] label, byte[] seed) {
        this.bits = bits;
        this.secret = secret.clone();
        this.label = label.clone();
        this.seed = seed.clone();
    }

    int getBits() { return bits; }
    byte[] getSecret() { return secret; }
    byte[] getLabel() { return label; }
    byte[] getSeed() { return seed; }

    /** Zeroes the secret. */
    public void clearSensitiveData() {
        Arrays.fill(secret, (byte) 0);
    }
}
