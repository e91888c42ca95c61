/*
 * Gson maps short JSON keys such as "cc", "oo" and "i" onto readable public fields. A missing
 * numeric key leaves sequence, round or statusCode at 0, and a missing string key leaves null.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ServerResponsePayload {

    @SerializedName("cc")
    public String code;

    @SerializedName("ee")
    public String extra;

    @SerializedName("ss")
    public int sequence;

    @SerializedName("zz")
    public String zone;

    @SerializedName("f")
    public String flag;

    @SerializedName("r")
    public int round;

    @SerializedName("oo")
    public int statusCode;

    @SerializedName("w")
    public String label;

    @SerializedName("i")
    public String recordId;
}
