package com.rsa.mfasecuridlib.internal;

/**
 * The fields are public and unset values read as zero.
 */
public class ServerParameters {
    @b.b.c.e0.c_2("oo")
    public int oo;

    @b.b.c.e0.c_2("r")
    public int r;

    @b.b.c.e0.c_2("i")
    public int i;

    @b.b.c.e0.c_2("w")
    public int w;

    @b.b.c.e0.c_2("ee")
    public int ee;

    @b.b.c.e0.c_2("ss")
    public int ss;

    @b.b.c.e0.c_2("f")
    public long f;
}
