package com.rsa.securidlib.exceptions;

/** No token with the given serial number is stored.
 */
public class TokenNotFoundException extends SecurIDLibException {

    public TokenNotFoundException() {
        super();
    }
}
