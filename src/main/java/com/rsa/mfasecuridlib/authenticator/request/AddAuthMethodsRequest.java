/*
 * Request that adds authentication methods to an authenticator; each constructor hands its single
 * specification or its list unchanged to UpdateAuthenticatorRequest, which holds them.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.List;

/**
 * Add authentication methods to Authenticator request.
 */
public class AddAuthMethodsRequest extends UpdateAuthenticatorRequest {

    public AddAuthMethodsRequest(AuthMethodSpecification authMethodSpecification) {
        super(authMethodSpecification);
    }

    public AddAuthMethodsRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        super(authMethodSpecifications);
    }
}
