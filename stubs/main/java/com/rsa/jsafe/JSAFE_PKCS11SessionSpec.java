/*
 * Stand-in for the Crypto-J PKCS #11 session description (outside toolkit, not available):
 * library, token label and pass phrase of a token session.
 */
package com.rsa.jsafe;

public class JSAFE_PKCS11SessionSpec extends JSAFE_SessionSpec {
    private final String libraryName;
    private final String tokenLabel;
    private final byte[] passPhrase;

    public JSAFE_PKCS11SessionSpec(String libraryName, String tokenLabel, byte[] passPhrase) {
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

    public byte[] getPassPhrase() {
        return passPhrase.clone();
    }
}
