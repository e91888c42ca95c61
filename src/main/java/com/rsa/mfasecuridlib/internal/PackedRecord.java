/*
 * Holds an int revision, int flags and a byte array under short serialized names.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class PackedRecord {
    @SerializedName("r") public int revision;
    @SerializedName("oo") public int flags;
    @SerializedName("i") public byte[] data;
}
