/*
 * Gson body for an enrollment request: each field is written under the JSON key named in its
 * SerializedName, so sdkId is written as sdk_id. The class offers setters but no getters.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class EnrollmentRequest {
    @SerializedName("sdk_id")
    private String sdkId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("device")
    private EnrollRequestBody device;

    @SerializedName("factors")
    private AuthMethods factors;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setFactors(AuthMethods factors) {
        this.factors = factors;
    }

    public void setDevice(EnrollRequestBody device) {
        this.device = device;
    }
}
