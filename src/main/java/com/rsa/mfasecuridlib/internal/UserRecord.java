package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * A row of the `user` table: the account an authenticator is enrolled for.
 */
public class UserRecord {
    @SerializedName("oo")
    public int id;
    @SerializedName("r")
    public int authenticatorId;
    @SerializedName("i")
    public int tenantId;
    @SerializedName("w")
    public String userId;
    @SerializedName("ee")
    public String email;
    @SerializedName("ss")
    public String accountState;
}
