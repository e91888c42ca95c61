// Stand-in for the crypto toolkit's JSAFE_SecretKey (the toolkit is not on any registry): raw key
// bytes for an algorithm, handed to the JCE as a SecretKeySpec.
package com.rsa.jsafe;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SecretKey {

    /** A device's handle for a key that stays inside it; null for raw key data, the only kind here. */
    Object keyHandle;

    private final String algorithm;

    private byte[] keyData;

    public JSAFE_SecretKey(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyData(byte[] data, int offset, int length) {
        keyData = Arrays.copyOfRange(data, offset, offset + length);
    }

    /** One entry, the key bytes; none while no key data is set */
    public byte[][] getKeyData() {
        return keyData == null ? new byte[0][] : new byte[][] {keyData.clone()};
    }

    public SecretKey getCryptoKey() {
        return new SecretKeySpec(keyData, algorithm);
    }
}
