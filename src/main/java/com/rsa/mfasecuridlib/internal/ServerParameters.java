/*
 * Gson binds each JSON key to the public field of the same name, six ints and one long; keys
 * missing from the JSON leave the field at zero.
 */
package com.rsa.mfasecuridlib.internal;

public class ServerParameters {
    @com.google.gson.annotations.SerializedName("oo")
    public int oo;

    @com.google.gson.annotations.SerializedName("r")
    public int r;

    @com.google.gson.annotations.SerializedName("i")
    public int i;

    @com.google.gson.annotations.SerializedName("w")
    public int w;

    @com.google.gson.annotations.SerializedName("ee")
    public int ee;

    @com.google.gson.annotations.SerializedName("ss")
    public int ss;

    @com.google.gson.annotations.SerializedName("f")
    public long f;
}
