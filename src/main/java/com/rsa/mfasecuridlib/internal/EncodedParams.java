/*
 * Gson data holder whose six public fields map to the short JSON keys in their SerializedName
 * annotations, not to the field names.
 */
package com.rsa.mfasecuridlib.internal;

public class EncodedParams {
    @com.google.gson.annotations.SerializedName("oo")
    public int width;

    @com.google.gson.annotations.SerializedName("i")
    public int span;

    @com.google.gson.annotations.SerializedName("w")
    public int type;

    @com.google.gson.annotations.SerializedName("ee")
    public int extent;

    @com.google.gson.annotations.SerializedName("r")
    public String name;

    @com.google.gson.annotations.SerializedName("ss")
    public int index;
}
