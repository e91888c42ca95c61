/*
 * Stand-in for the Crypto-J JSAFE private key (outside toolkit, not available): a JDK private key
 * on the "Java" device; its key data in the format "<algorithm>PrivateKeyBER" (DSA:
 * "DSAPrivateKeyX957BER") is its PKCS #8 encoding.
 */
package com.rsa.jsafe;

import java.security.PrivateKey;

public class JSAFE_PrivateKey {
    private final PrivateKey key;

    public JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getDevice() {
        return "Java";
    }

    public String[] getSupportedGetFormats() {
        return new String[] { format() };
    }

    private String format() {
        return key.getAlgorithm().equals("DSA") ? "DSAPrivateKeyX957BER" : key.getAlgorithm() + "PrivateKeyBER";
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!format.equals(format()) && !format.equals(key.getAlgorithm() + "PrivateKeyBER")) {
            throw new JSAFE_UnimplementedException("Key data format not supported: " + format);
        }
        return new byte[][] { key.getEncoded() };
    }
}
