/*
 * Gson data holder that maps short JSON keys onto version, expiry, token, label and priority
 * fields. Missing numeric keys leave 0, and missing strings leave null.
 */
package com.rsa.mfasecuridlib.internal;

public class ServerRecord {

    // version
    @com.google.gson.annotations.SerializedName("w")
    public int version;

    /**
     * Filled from JSON key "ee"; left at 0 when the key is missing.
     */
    @com.google.gson.annotations.SerializedName("ee")
    public int expiresIn;

    // Token
    @com.google.gson.annotations.SerializedName("i")
    public String token;

    // label
    @com.google.gson.annotations.SerializedName("r")
    public String label;

    /**
     * Filled from JSON key "oo"; left at 0 when the key is missing.
     */
    @com.google.gson.annotations.SerializedName("oo")
    public int priority;
}
