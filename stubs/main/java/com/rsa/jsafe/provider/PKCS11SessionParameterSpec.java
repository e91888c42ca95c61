// Stand-in for the crypto toolkit's PKCS11SessionParameterSpec (the toolkit is not on any
// registry): asks a signature or cipher to run in the PKCS #11 session of a library, token label
// and pass phrase. No PKCS #11 device exists here.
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
}
