package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * A row of the `setting` table (id, type, value, status). Setting 10 marks the plain to encrypted
 * migration as done and setting 11 the defend options migration; their value is "1" once done.
 */
public class ServerSettings {
    /** id column */
    @SerializedName("oo")
    public int revision;
    /** type column */
    @SerializedName("r")
    public int priority;
    /** value column */
    @SerializedName("i")
    public String label;
    /** status column */
    @SerializedName("w")
    public int status;
}
