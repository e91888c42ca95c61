/*
 * Stand-in for the Crypto-J X9.42 Diffie-Hellman private key spec (outside toolkit, not available):
 * javax.crypto.spec.DHPrivateKeySpec with the subgroup order q.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPrivateKeySpec;

public class X942DHPrivateKeySpec extends DHPrivateKeySpec {
    private final BigInteger q;

    public X942DHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q) {
        super(x, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
