package com.rsa.mfasecuridlib.internal;

/**
 * Has setters only, and both fields start out null.
 */
public class ClientIdentity {

    @b.b.c.e0.c_2("sdk_id")
    private String sdkId;

    @b.b.c.e0.c_2("user_id")
    private String userId;

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
