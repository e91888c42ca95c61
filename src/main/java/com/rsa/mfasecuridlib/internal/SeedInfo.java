package com.rsa.mfasecuridlib.internal;

/**
 * Fields are filled only by deserialization under the annotated keys. The class has no setters.
 */
public class SeedInfo {
    @b.b.c.e0.c_2("interval")
    private int interval;
    @b.b.c.e0.c_2("length")
    private int length;
    @b.b.c.e0.c_2("seed")
    private String seed;
    @b.b.c.e0.c_2("sn")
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
