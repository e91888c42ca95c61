package com.rsa.mfasecuridlib.authenticator.method;

/**
 * The root object of the Authentication Method hierarchy.
 */
public abstract class AuthMethod {

    /**
     * The default constructor.
     */
    public AuthMethod() {
        // Empty default constructor
    }
}
