/*
 * Stand-in for the Crypto-J JSAFE public key (outside toolkit, not available): a JDK public key;
 * the key data of an RSA key is { modulus, public exponent } as unsigned big-endian bytes.
 */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class JSAFE_PublicKey {
    private final PublicKey key;

    public JSAFE_PublicKey(PublicKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public byte[][] getKeyData() {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            return new byte[][] { unsigned(rsa.getModulus()), unsigned(rsa.getPublicExponent()) };
        }
        return new byte[][] { key.getEncoded() };
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
