package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/*
 * A simple container class for the request payload
 */
public class RequestParams {

    @SerializedName("r")
    public String token;
    @SerializedName("w")
    public int flags;
    @SerializedName("i")
    public String deviceKey;
    @SerializedName("oo")
    public int type;
}
