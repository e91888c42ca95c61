package com.rsa.mfasecuridlib.internal;

/**
 * POJO Class to hold request to authentication operations
 */
public class AuthRequest2 {

    /**
     * Holds the body of an authentication request. There are only setters here and no getters, and
     * any field never set stays null.
     */
    @com.google.gson.annotations.SerializedName("user")
    private String user;

    @com.google.gson.annotations.SerializedName("device")
    private EnrollRequestBody device;

    @com.google.gson.annotations.SerializedName("factors")
    private AuthMethods factors;

    @com.google.gson.annotations.SerializedName("code")
    private String code;

    @com.google.gson.annotations.SerializedName("sdk_id")
    private String sdkId;

    /**
     * Set {@link EnrollRequestBody} object.
     *
     * @param device Represents a {@link EnrollRequestBody} object.
     */
    public void setDevice(EnrollRequestBody device) {
        this.device = device;
    }

    /**
     * Set {@link AuthMethods} object.
     *
     * @param factors Represents a {@link AuthMethods} object.
     */
    public void setFactors(AuthMethods factors) {
        this.factors = factors;
    }

    /**
     * Updates the {@code code} value.
     *
     * @param code contains the code.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Updates the {@code sdkId} value.
     *
     * @param sdkId contains sdk Id.
     */
    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    /**
     * Updates the {@code user} value.
     *
     * @param user contains the user.
     */
    public void setUser(String user) {
        this.user = user;
    }
}
