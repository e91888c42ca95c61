/*
 * Stand-in for the Crypto-J key assurance checks (outside toolkit, not available): public key
 * validation of SP 800-56A 5.6.2.3 for DH and a consistency check of private keys.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public final class Assurance {
    private Assurance() {
    }

    /** 1 < y < p-1 and, when q is known, y^q mod p == 1. */
    public static void isValidPublicKey(DHPublicKey key) throws InvalidKeyException {
        BigInteger p = key.getParams().getP();
        BigInteger y = key.getY();
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("DH public value out of range");
        }
        if (key.getParams() instanceof X942DHParameterSpec) {
            BigInteger q = ((X942DHParameterSpec) key.getParams()).getQ();
            if (q != null && !y.modPow(q, p).equals(BigInteger.ONE)) {
                throw new InvalidKeyException("DH public value not in the subgroup");
            }
        }
    }

    /** RSA CRT: p*q == n and e*d == 1 mod p-1 and mod q-1 (d may be taken mod lcm(p-1,q-1)); EC: 0 < s < n; DH: 0 < x < p-1. */
    public static boolean isValidPrivateKey(PrivateKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("No private key");
        }
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            BigInteger ed = k.getPublicExponent().multiply(k.getPrivateExponent());
            return k.getPrimeP().multiply(k.getPrimeQ()).equals(k.getModulus())
                    && ed.mod(k.getPrimeP().subtract(BigInteger.ONE)).equals(BigInteger.ONE)
                    && ed.mod(k.getPrimeQ().subtract(BigInteger.ONE)).equals(BigInteger.ONE);
        }
        if (key instanceof ECPrivateKey) {
            BigInteger s = ((ECPrivateKey) key).getS();
            return s.signum() > 0 && s.compareTo(((ECPrivateKey) key).getParams().getOrder()) < 0;
        }
        if (key instanceof DHPrivateKey) {
            BigInteger x = ((DHPrivateKey) key).getX();
            return x.signum() > 0 && x.compareTo(((DHPrivateKey) key).getParams().getP().subtract(BigInteger.ONE)) < 0;
        }
        return true;
    }
}
