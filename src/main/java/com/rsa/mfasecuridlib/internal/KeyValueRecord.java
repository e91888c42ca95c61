/*
 * Gson-mapped record whose four fields bind to the short JSON keys "oo", "r", "i" and "w" instead
 * of their Java names.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

// to support json
public class KeyValueRecord {

    @SerializedName("oo")
    public int offset;
    @SerializedName("r")
    public int rounds;
    @SerializedName("i")
    public String identifier;
    @SerializedName("w")
    public int windowSize;
}
