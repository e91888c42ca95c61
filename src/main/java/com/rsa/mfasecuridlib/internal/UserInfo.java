/*
 * Holds identity fields that Gson fills from the JSON keys account_state, email and user_id; there
 * are no setters, and an absent key leaves its field null.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/** UserInfo encapsulates details about Identity record */

public class UserInfo {
    @SerializedName("account_state")
    private String accountState;
    @SerializedName("email")
    private String email;
    @SerializedName("user_id")
    private String userId;

    public String getAccountState() {
        return accountState;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }
}
