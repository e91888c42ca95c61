package com.rsa.mfasecuridlib.internal;

/**
 * Fields are serialized under the short annotated keys, not their field names.
 */
public class TokenRecord {
    @b.b.c.e0.c_2("i")
    public String name;
    @b.b.c.e0.c_2("w")
    public String value;
    @b.b.c.e0.c_2("ee")
    public int expiry;
    @b.b.c.e0.c_2("oo")
    public int id;
    @b.b.c.e0.c_2("r")
    public int revision;
}
