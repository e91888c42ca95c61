/*
 * Gson-mapped holder for license data: one license string and four feature flags, each bound to
 * the snake_case key named in its annotation and exposed only through getters. A key missing from
 * the JSON leaves the string null and the flag false.
 */
package com.rsa.mfasecuridlib.internal;

public class LicenseFeatures {

    @com.google.gson.annotations.SerializedName("defend_license")
    private String defendLicense;

    @com.google.gson.annotations.SerializedName("defend_feature")
    private boolean defendFeature;

    @com.google.gson.annotations.SerializedName("fido_feature")
    private boolean fidoFeature;

    @com.google.gson.annotations.SerializedName("qrcode_feature")
    private boolean qrcodeFeature;

    @com.google.gson.annotations.SerializedName("shield_feature")
    private boolean shieldFeature;

    public String getDefendLicense() {
        return defendLicense;
    }

    public boolean getDefendFeature() {
        return defendFeature;
    }

    public boolean getFidoFeature() {
        return fidoFeature;
    }

    public boolean getQrcodeFeature() {
        return qrcodeFeature;
    }

    public boolean getShieldFeature() {
        return shieldFeature;
    }
}
