/*
 * Requests a new display name for an authenticator; the no-argument parent constructor leaves its
 * specification list empty.
 */
package com.rsa.mfasecuridlib.authenticator.request;

/**
 * Update Friendly Name request.
 */
public class UpdateFriendlyNameRequest extends UpdateAuthenticatorRequest {

    public String friendlyName;

    public UpdateFriendlyNameRequest(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
