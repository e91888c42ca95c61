/*
 * Plain data holder for an authentication request; Gson maps each public field to the snake_case
 * JSON key in its SerializedName annotation when writing or reading the request body.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class AuthRequest {
    @SerializedName("app_name")
    public String appName;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("sdk_id")
    public String sdkId;
    @SerializedName("tenant_id")
    public String tenantId;
    @SerializedName("message")
    public String message;
    @SerializedName("factor")
    public String factor;
    @SerializedName("ref_id")
    public String refId;
    @SerializedName("token")
    public String token;
    @SerializedName("confirm_codes")
    public String[] confirmCodes;
    @SerializedName("confirm_method")
    public String confirmMethod;
    @SerializedName("confirm_code")
    public String confirmCode;
}
