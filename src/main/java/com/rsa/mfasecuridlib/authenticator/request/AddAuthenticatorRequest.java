/*
 * Carries a request to add an authenticator: one or more auth method specifications, held by the
 * parent class, plus a display name.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.List;

/**
 * Add Authenticator request.
 */
public class AddAuthenticatorRequest extends AuthenticatorRequest {

    public String friendlyName;

    public AddAuthenticatorRequest(AuthMethodSpecification authMethodSpecification, String friendlyName) {
        super(authMethodSpecification);
        this.friendlyName = friendlyName;
    }

    /**
     * The parent keeps this same list object, not a copy, so later changes the caller makes to it
     * show up in the request.
     */
    public AddAuthenticatorRequest(List<AuthMethodSpecification> authMethodSpecifications, String friendlyName) {
        super(authMethodSpecifications);
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
