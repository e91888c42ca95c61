// Stand-in for the crypto toolkit's KEMKWSParameterSpec (the toolkit is not on any registry): the
// parameters of RSA-KEM with a key-wrapping scheme: length in bits of the key-encryption key,
// other info for the KDF, and the wrap cipher's own spec (null for AES key wrap).
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class KEMKWSParameterSpec implements AlgorithmParameterSpec {

    /** a 128-bit key-encryption key, no other info, no wrap cipher spec */
    public static final KEMKWSParameterSpec DEFAULT = new KEMKWSParameterSpec(128, new byte[0], null);

    private final int keyWrapKeyLength;

    private final byte[] otherInfo;

    private final AlgorithmParameterSpec keyWrapCipherSpec;

    public KEMKWSParameterSpec(int keyWrapKeyLength, byte[] otherInfo, AlgorithmParameterSpec keyWrapCipherSpec) {
        this.keyWrapKeyLength = keyWrapKeyLength;
        this.otherInfo = otherInfo.clone();
        this.keyWrapCipherSpec = keyWrapCipherSpec;
    }

    public int getKeyWrapKeyLength() {
        return keyWrapKeyLength;
    }

    public byte[] getOtherInfo() {
        return otherInfo.clone();
    }

    public AlgorithmParameterSpec getKeyWrapCipherSpec() {
        return keyWrapCipherSpec;
    }
}
