/*
 * Plain data holder whose five string fields map to snake_case JSON keys through Gson's
 * SerializedName annotations.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class AppInfo {

    @SerializedName("app_name")
    public String appName;

    @SerializedName("ref_id")
    public String refId;

    @SerializedName("token")
    public String token;

    @SerializedName("tenant_id")
    public String tenantId;

    @SerializedName("user_id")
    public String userId;

}
