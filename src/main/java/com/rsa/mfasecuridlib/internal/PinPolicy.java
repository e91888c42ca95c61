/*
 * Holds a PIN policy read from JSON by Gson. The keys pin_required and pin_minimum_length map to
 * two fields, which are read through getters; absent keys leave false and 0.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * internal classes
 *
 * @hide
 */
public class PinPolicy {

    @SerializedName("pin_required")
    private boolean pinRequired;

    @SerializedName("pin_minimum_length")
    private int pinMinimumLength;

    public int getPinMinimumLength()
    {
        return pinMinimumLength;
    }

    public boolean getPinRequired()
    {
        return pinRequired;
    }
}
