// Stand-in for the crypto toolkit's MAC engine (the toolkit is not on any registry): hands on to
// javax.crypto.Mac of the module's JCE provider.
package com.rsa.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public class MAC implements Cloneable {

    private Mac mac;

    MAC(Mac mac) {
        this.mac = mac;
    }

    /** params may hold a salt, which only password-based keys use; an HMAC key is used as it is. */
    public void init(Key key, AlgInputParams params) {
        try {
            mac.init(key);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void reset(AlgInputParams params) {
        mac.reset();
    }

    public void update(byte[] data, int offset, int length) {
        mac.update(data, offset, length);
    }

    public int mac(byte[] output, int offset) {
        try {
            mac.doFinal(output, offset);
            return getMacLength();
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean verify(byte[] expected, int offset, int length) {
        return MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(expected, offset, offset + length));
    }

    public int getMacLength() {
        return mac.getMacLength();
    }

    /** Drops the key: the engine is replaced by a fresh one that has none. */
    public void clearSensitiveData() {
        try {
            mac = Mac.getInstance(mac.getAlgorithm(), mac.getProvider());
        } catch (NoSuchAlgorithmException e) {
            mac.reset();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MAC other = (MAC) super.clone();
        other.mac = (Mac) mac.clone();
        return other;
    }
}
