package com.rsa.mfasecuridlib.internal;

/**
 * A public mutable holder. Each field's annotation string differs from its field name.
 */
public class EncodedParams {
    @b.b.c.e0.c_2("oo")
    public int width;

    @b.b.c.e0.c_2("i")
    public int span;

    @b.b.c.e0.c_2("w")
    public int type;

    @b.b.c.e0.c_2("ee")
    public int extent;

    @b.b.c.e0.c_2("r")
    public String name;

    @b.b.c.e0.c_2("ss")
    public int index;
}
