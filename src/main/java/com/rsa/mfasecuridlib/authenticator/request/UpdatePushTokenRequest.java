/*
 * Requests a new push token for an authenticator, with an empty inherited specification list.
 */
package com.rsa.mfasecuridlib.authenticator.request;

/**
 * Update Push Token request.
 */
public class UpdatePushTokenRequest extends UpdateAuthenticatorRequest {
    public String pushToken;

    public UpdatePushTokenRequest(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushToken() {
        return pushToken;
    }
}
