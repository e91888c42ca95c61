/*
 * Gson model whose fields map to the short JSON keys i, w, r, ee and oo; the annotations, not the
 * field names, fix the wire format.
 */
package com.rsa.mfasecuridlib.internal;

public class SyncEntry {
    @com.google.gson.annotations.SerializedName("i")
    public String issuer;

    @com.google.gson.annotations.SerializedName("w")
    public String wrappedKey;

    @com.google.gson.annotations.SerializedName("r")
    public int retries;

    @com.google.gson.annotations.SerializedName("ee")
    public long expiresAt;

    @com.google.gson.annotations.SerializedName("oo")
    public int offset;
}
