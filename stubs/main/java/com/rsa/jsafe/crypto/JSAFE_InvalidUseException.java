// Stand-in for the crypto toolkit's JSAFE_InvalidUseException (the toolkit is not on any registry):
// the checked exception that CryptoJ and FIPS140Context throw for a mode or role they refuse.
package com.rsa.jsafe.crypto;

public class JSAFE_InvalidUseException extends Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
