package com.rsa.mfasecuridlib.internal;

/**
 * Each field is paired with a short key string in its annotation.
 */
public class ServerRecord {

    // version
    @b.b.c.e0.c_2("w")
    public int version;

    @b.b.c.e0.c_2("ee")
    public int expiresIn;

    // Token
    @b.b.c.e0.c_2("i")
    public String token;

    // label
    @b.b.c.e0.c_2("r")
    public String label;

    @b.b.c.e0.c_2("oo")
    public int priority;
}
