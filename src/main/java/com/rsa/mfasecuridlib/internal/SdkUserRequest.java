package com.rsa.mfasecuridlib.internal;

/**
 * Request data container with the SDK id and the user id.
 *
 */
public class SdkUserRequest {

    /**
     * There are no getters, so the values leave this object only through the annotated fields.
     */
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
