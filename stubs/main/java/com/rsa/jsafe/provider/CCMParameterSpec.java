// Stand-in for the crypto toolkit's CCMParameterSpec (the toolkit is not on any registry): the
// parameters of AES-CCM (tag length in bytes, nonce, associated data and payload lengths).
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class CCMParameterSpec implements AlgorithmParameterSpec {

    private final int macLength;

    private final byte[] nonce;

    private final int associatedDataLength;

    private final int payloadLength;

    public CCMParameterSpec(int macLength, byte[] nonce, int associatedDataLength, int payloadLength) {
        this.macLength = macLength;
        this.nonce = nonce.clone();
        this.associatedDataLength = associatedDataLength;
        this.payloadLength = payloadLength;
    }

    public int getMacLength() {
        return macLength;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }

    public int getAssociatedDataLength() {
        return associatedDataLength;
    }

    public int getPayloadLength() {
        return payloadLength;
    }
}
