/*
 * Holds a record deserialized by Gson. The JSON keys i, w, ee, oo and r fill five public fields,
 * and ServerTimeCommand reads id to find its sync entry.
 */
package com.rsa.mfasecuridlib.internal;

public class TokenRecord {
    @com.google.gson.annotations.SerializedName("i")
    public String name;
    @com.google.gson.annotations.SerializedName("w")
    public String value;
    @com.google.gson.annotations.SerializedName("ee")
    public int expiry;
    @com.google.gson.annotations.SerializedName("oo")
    public int id;
    @com.google.gson.annotations.SerializedName("r")
    public int revision;
}
