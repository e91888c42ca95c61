/*
 * Pairs an Authenticator with an integer status code; both are final and set only by the
 * constructor, with no checks on either.
 */
package com.rsa.mfasecuridlib.model;

import com.rsa.mfasecuridlib.authenticator.Authenticator;

public class MfaStatus {

    public final Authenticator authenticator;
    public final int status;

    public MfaStatus(Authenticator authenticator, int status) {
        this.authenticator = authenticator;
        this.status = status;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public int getStatus() {
        return status;
    }
}
