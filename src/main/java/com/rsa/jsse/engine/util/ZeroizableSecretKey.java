/*
 * A SecretKeySpec whose real key bytes live in a private copy that clear() can zero. The
 * superclass gets only a one-byte placeholder, and getEncoded, equals and hashCode are overridden
 * to use the private copy instead.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.ClearableKey;
import com.rsa.sslj.handshake.SensitiveDataClearer;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * this class extends {@code SecretKeySpec} just to clear the key material.
 *
 */
public class ZeroizableSecretKey extends SecretKeySpec implements ClearableKey {

    private static final byte[] DUMMY_KEY = { 0x00 };

    private final byte[] keyBytes;

    public ZeroizableSecretKey(byte[] keyBytes, String algorithm) {
        super(DUMMY_KEY, algorithm);
        this.keyBytes = keyBytes.clone();
    }

    @Override
    public void clear() {
        // Zeroes the private copy in place, so later calls to equals, hashCode and getEncoded see
        // the zeroed bytes.
        SensitiveDataClearer.clear(this.keyBytes);
    }
    
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey))
            return false;
        SecretKey that = (SecretKey)obj;
        String algorithm = that.getAlgorithm();
        // Algorithm names match ignoring case, and DESede and TripleDES count as the same name in
        // either order.
        if ((!algorithm.equalsIgnoreCase(this.getAlgorithm()))
        && ((!algorithm.equalsIgnoreCase("DESede"))
                || (!this.getAlgorithm().equalsIgnoreCase("TripleDES")))
        && ((!algorithm.equalsIgnoreCase("TripleDES"))
                || (!this.getAlgorithm().equalsIgnoreCase("DESede")))) {
            return false;
        }
        byte[] thatEncoded = that.getEncoded();
        // The other key's encoded copy is cleared after the comparison.
        boolean result = MessageDigest.isEqual(this.keyBytes, thatEncoded);
        SensitiveDataClearer.clear(thatEncoded);
        return result;
    }

    public byte[] getEncoded() {
        return this.keyBytes.clone();
    }

    public int hashCode() {
        int retval = 0;
        // Starts at index 1, so the first byte never affects the hash: {9, 2, 3} gives 2*1 + 3*2 =
        // 8 before the XOR with the algorithm hash.
        for (int i = 1; i < this.keyBytes.length; i++) {
            retval += this.keyBytes[i] * i;
        }
        String keyAlg = this.getAlgorithm();
        // TripleDES maps to desede, as in equals, so keys that compare equal also hash equally.
        keyAlg = keyAlg.equalsIgnoreCase("TripleDES") ?
                "desede" : keyAlg.toLowerCase(Locale.ENGLISH);
        return retval ^ keyAlg.hashCode();
    }

}
