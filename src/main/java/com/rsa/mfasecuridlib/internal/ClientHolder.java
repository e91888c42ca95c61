/*
 * Holds one LocalAuthenticator, fixed at construction, alongside a constant log tag.
 */
package com.rsa.mfasecuridlib.internal;

public class ClientHolder {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.a8";

    public final LocalAuthenticator client;

    public ClientHolder(LocalAuthenticator client) {
        this.client = client;
    }
}
