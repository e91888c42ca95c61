package com.rsa.mfasecuridlib.internal;

/**
 * Setters only; each field carries its external name in its annotation, such as sdkId as sdk_id.
 * Unset fields stay null.
 */
public class ActivationRequest {

    @b.b.c.e0.c_2("sdk_id")
    private String sdkId;

    @b.b.c.e0.c_2("user_id")
    private String userId;

    @b.b.c.e0.c_2("ref_id")
    private String refId;

    @b.b.c.e0.c_2("token")
    private String token;

    @b.b.c.e0.c_2("status")
    private String status;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
