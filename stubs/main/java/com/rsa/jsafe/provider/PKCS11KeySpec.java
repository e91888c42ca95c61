/*
 * Stand-in for the Crypto-J PKCS #11 key spec (outside toolkit, not available): the handle data of
 * a key kept on a token and of its session.
 */
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

public class PKCS11KeySpec implements KeySpec {
    private final byte[] keyMaterial;
    private final byte[] sessionMaterial;

    public PKCS11KeySpec(byte[] keyMaterial, byte[] sessionMaterial) {
        this.keyMaterial = keyMaterial.clone();
        this.sessionMaterial = sessionMaterial.clone();
    }
}
