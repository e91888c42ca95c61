/*
 * Stand-in for the Crypto-J X9.42 Diffie-Hellman public key spec (outside toolkit, not available):
 * javax.crypto.spec.DHPublicKeySpec with the subgroup order q.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

public class X942DHPublicKeySpec extends DHPublicKeySpec {
    private final BigInteger q;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
        super(y, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
