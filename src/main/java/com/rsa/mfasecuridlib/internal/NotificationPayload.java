/*
 * Gson fills these four fields from short JSON keys; NotificationParseCallback reads userId for
 * each challenge's account.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class NotificationPayload {
    @SerializedName("oo")
    public int status;
    @SerializedName("r")
    public String requestId;
    @SerializedName("i")
    public String userId;
    @SerializedName("w")
    public String deviceId;
}
