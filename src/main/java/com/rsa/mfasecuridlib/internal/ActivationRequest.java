/*
 * Carries the five string fields of an activation request. Each field is set through its own
 * setter and is never read in this class. The SerializedName annotations make Gson write the
 * fields under the keys sdk_id, user_id, ref_id, token and status, and by default Gson leaves out
 * any field that is still null.
 */
package com.rsa.mfasecuridlib.internal;

public class ActivationRequest {

    @com.google.gson.annotations.SerializedName("sdk_id")
    private String sdkId;

    @com.google.gson.annotations.SerializedName("user_id")
    private String userId;

    @com.google.gson.annotations.SerializedName("ref_id")
    private String refId;

    @com.google.gson.annotations.SerializedName("token")
    private String token;

    @com.google.gson.annotations.SerializedName("status")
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
