/*
 * Stand-in for the Crypto-J X9.42 Diffie-Hellman parameters (outside toolkit, not available):
 * javax.crypto.spec.DHParameterSpec with the subgroup order q.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

public class X942DHParameterSpec extends DHParameterSpec {
    private final BigInteger q;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
