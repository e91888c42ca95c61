/*
 * Stand-in for the Crypto-J PKCS #11 session parameters (outside toolkit, not available): which
 * token session a signature or cipher should use.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11SessionParameterSpec implements AlgorithmParameterSpec {
    private final String libraryName;
    private final String tokenLabel;
    private final char[] passPhrase;

    public PKCS11SessionParameterSpec(String libraryName, String tokenLabel, char[] passPhrase) {
        this.libraryName = libraryName;
        this.tokenLabel = tokenLabel;
        this.passPhrase = passPhrase.clone();
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public char[] getPassPhrase() {
        return passPhrase.clone();
    }
}
