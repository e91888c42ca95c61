package com.rsa.mfasecuridlib.internal;

/**
 * POJO Class to hold request to authentication operations
 */
public class AuthRequest2 {

    /**
     * Holds the body of an authentication request. There are only setters here and no getters, and
     * any field never set stays null.
     */
    @b.b.c.e0.c_2("user")
    private String user;

    @b.b.c.e0.c_2("device")
    private EnrollRequestBody device;

    @b.b.c.e0.c_2("factors")
    private AuthMethods factors;

    @b.b.c.e0.c_2("code")
    private String code;

    @b.b.c.e0.c_2("sdk_id")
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
