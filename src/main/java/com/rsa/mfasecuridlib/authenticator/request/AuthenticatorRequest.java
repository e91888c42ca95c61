/*
 * Base for authenticator requests, holding the auth method specifications that subclasses supply
 * through one of three constructors.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.ArrayList;
import java.util.List;

public abstract class AuthenticatorRequest {

    /**
     * Valid authentication methods specification list to add to the authenticator
     */
    public List<AuthMethodSpecification> authMethodSpecifications = new ArrayList<>();

    /**
     * Keeps the initial empty list, so the request reports no specifications.
     */
    public AuthenticatorRequest() {
    }

    public AuthenticatorRequest(AuthMethodSpecification authMethodSpecification) {
        this.authMethodSpecifications.add(authMethodSpecification);
    }

    /**
     * Replaces the initial list with the caller's own reference; null here makes the field and
     * getter null.
     */
    public AuthenticatorRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        this.authMethodSpecifications = authMethodSpecifications;
    }

    public List<AuthMethodSpecification> getAuthMethodSpecifications() {
        return authMethodSpecifications;
    }
}
