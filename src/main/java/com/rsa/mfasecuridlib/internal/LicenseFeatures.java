package com.rsa.mfasecuridlib.internal;

/**
 * Has no setters, so until the fields are assigned from outside, each boolean reads false and the
 * license reads null.
 */
public class LicenseFeatures {

    @b.b.c.e0.c_2("defend_license")
    private String defendLicense;

    @b.b.c.e0.c_2("defend_feature")
    private boolean defendFeature;

    @b.b.c.e0.c_2("fido_feature")
    private boolean fidoFeature;

    @b.b.c.e0.c_2("qrcode_feature")
    private boolean qrcodeFeature;

    @b.b.c.e0.c_2("shield_feature")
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
