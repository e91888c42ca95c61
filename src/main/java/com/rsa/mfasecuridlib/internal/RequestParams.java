package com.rsa.mfasecuridlib.internal;

import b.b.c.e0.c_2;

/*
 * A simple container class for the request payload
 */
public class RequestParams {

    @c_2("r")
    public String token;
    @c_2("w")
    public int flags;
    @c_2("i")
    public String deviceKey;
    @c_2("oo")
    public int type;
}
