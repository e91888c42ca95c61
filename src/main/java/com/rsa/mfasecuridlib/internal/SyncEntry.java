package com.rsa.mfasecuridlib.internal;

/**
 * Each field is tagged with a one- or two-letter key string.
 */
public class SyncEntry {
    @b.b.c.e0.c_2("i")
    public String issuer;

    @b.b.c.e0.c_2("w")
    public String wrappedKey;

    @b.b.c.e0.c_2("r")
    public int retries;

    @b.b.c.e0.c_2("ee")
    public long expiresAt;

    @b.b.c.e0.c_2("oo")
    public int offset;
}
