package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The root object of the Authenticator Policy hierarchy.
 */
public abstract class AuthenticatorPolicy {

    /**
     * The default constructor.
     */
    public AuthenticatorPolicy() {
        // Empty default constructor
    }
}
