/*
 * Groups the Android context, key manager, data store, authenticator and server client passed to
 * token operations; each is final and set once in the constructor.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

/**
 * Holds the context and services used by token operations.
 */
public class TokenSessionContext {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.g7";

    public final KeyManager2 repository;
    public final DefaultMfaAuthenticator tokenGenerator;
    /**
     * Not set by the constructor, so it starts at 0; it is the only mutable field.
     */
    public int retryCount;
    public final ServerClient policy;
    public final Context context;
    public final DataStore keyStore;

    public TokenSessionContext(Context context, KeyManager2 repository, DataStore keyStore, DefaultMfaAuthenticator tokenGenerator, ServerClient policy) {
        this.context = context;
        this.repository = repository;
        this.keyStore = keyStore;
        this.tokenGenerator = tokenGenerator;
        this.policy = policy;
    }
}
