/*
 * Abstract base for requests that change an existing authenticator; its constructors only forward
 * to AuthenticatorRequest, so the no-argument form keeps an empty specification list.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.List;

/**
 * Update Authenticator request.
 */
public abstract class UpdateAuthenticatorRequest extends AuthenticatorRequest {
    public UpdateAuthenticatorRequest() {
    }

    public UpdateAuthenticatorRequest(AuthMethodSpecification authMethodSpecification) {
        super(authMethodSpecification);
    }

    public UpdateAuthenticatorRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        super(authMethodSpecifications);
    }
}
