package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The Authenticator PIN policy.
 */
public class AuthenticatorPinPolicy extends AuthenticatorPolicy {
    /**
     * These fields are public and final, so the getters always agree with direct reads.
     * pinMinLength is stored without any range check.
     */
    public final boolean pinRequired;
    public final int pinMinLength;

    public AuthenticatorPinPolicy(boolean pinRequired, int pinMinLength) {
        super();
        this.pinRequired = pinRequired;
        this.pinMinLength = pinMinLength;
    }

    /**
     * Gets the minimum PIN length.
     *
     * @return the minimum PIN length.
     */
    public int getPinMinLength() {
        return pinMinLength;
    }

    /**
     * Indicates whether a PIN is required for each operation using this token.
     *
     * @return the Boolean value of whether a PIN is required
     */
    public boolean isPinRequired() {
        return pinRequired;
    }
}
