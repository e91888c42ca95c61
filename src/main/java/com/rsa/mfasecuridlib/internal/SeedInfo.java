/*
 * Holds one seed entry read through Gson. The JSON keys interval, length, seed and sn fill four
 * private fields that only the getters expose.
 */
package com.rsa.mfasecuridlib.internal;

public class SeedInfo {
    @com.google.gson.annotations.SerializedName("interval")
    private int interval;
    @com.google.gson.annotations.SerializedName("length")
    private int length;
    @com.google.gson.annotations.SerializedName("seed")
    private String seed;
    /**
     * The Java field is named serial, but its value comes from the JSON key sn.
     */
    @com.google.gson.annotations.SerializedName("sn")
    private String serial;

    public int getInterval() {
        return this.interval;
    }

    public int getLength() {
        return this.length;
    }

    public String getSeed() {
        return this.seed;
    }

    public String getSerial() {
        return this.serial;
    }
}
