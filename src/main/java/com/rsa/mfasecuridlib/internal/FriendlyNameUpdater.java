package com.rsa.mfasecuridlib.internal;

/**
 * Holds the token authenticator whose friendly name an update request changes.
 */
public class FriendlyNameUpdater {
    public static final String TAG = FriendlyNameUpdater.class.getName();

    public final LocalAuthenticator authenticator;

    public FriendlyNameUpdater(LocalAuthenticator authenticator) {
        this.authenticator = authenticator;
    }
}
