/*
 * Holds an SDK id and a user id that Gson serializes under the JSON keys sdk_id and user_id; only
 * setters are exposed.
 */
package com.rsa.mfasecuridlib.internal;

public class ClientIdentity {

    @com.google.gson.annotations.SerializedName("sdk_id")
    private String sdkId;

    @com.google.gson.annotations.SerializedName("user_id")
    private String userId;

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
