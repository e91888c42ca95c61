/*
 * Request body serialized with Gson; each field is written under the snake_case key in its
 * SerializedName annotation, and null fields are omitted under Gson's default settings.
 */
package com.rsa.mfasecuridlib.internal;

public class ConfirmationRequest {
    @com.google.gson.annotations.SerializedName("tenant_id")
    public String tenantId;

    @com.google.gson.annotations.SerializedName("user_id")
    public String userId;

    @com.google.gson.annotations.SerializedName("ref_id")
    public String refId;

    @com.google.gson.annotations.SerializedName("factor")
    public String factor;

    @com.google.gson.annotations.SerializedName("category")
    public String category;

    @com.google.gson.annotations.SerializedName("confirm_method")
    public String confirmMethod;

    @com.google.gson.annotations.SerializedName("app_name")
    public String appName;

    /**
     * Sent as a JSON array under its own key, separate from the single confirm_code string below.
     */
    @com.google.gson.annotations.SerializedName("confirm_codes")
    public String[] confirmCodes;

    @com.google.gson.annotations.SerializedName("confirm_code")
    public String confirmCode;
}
