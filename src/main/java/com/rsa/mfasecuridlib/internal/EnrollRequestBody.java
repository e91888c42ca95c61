/*
 * Holds the enrollment request fields as private strings, written only through setters. Gson's
 * SerializedName maps each field to its snake_case JSON key, such as reg_token or sdk_version. A
 * field that is never set stays null, and Gson by default omits null fields when serializing.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class EnrollRequestBody {
    @SerializedName("name")
    private String name;

    @SerializedName("environment")
    private String environment;

    @SerializedName("reg_token")
    private String regToken;

    @SerializedName("os_type")
    private String osType;

    @SerializedName("locale")
    private String locale;

    @SerializedName("bundle_id")
    private String bundleId;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("app_id")
    private String appId;

    @SerializedName("sdk_version")
    private String sdkVersion;

    /**
     * The class has no getters, so the values can be read only through reflection, such as Gson's.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setRegToken(String regToken) {
        this.regToken = regToken;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
