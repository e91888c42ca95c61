/*
 * Asks for existing auth methods to be removed, naming them as AuthMethod objects rather than
 * specifications.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove authentication methods from Authenticator request.
 */
public class RemoveAuthMethodsRequest extends UpdateAuthenticatorRequest {

    public List<AuthMethod> authMethodList;

    /**
     * The inherited specification list stays empty; a null method is stored as a null element.
     */
    public RemoveAuthMethodsRequest(AuthMethod authMethod) {
        authMethodList = new ArrayList<>();
        authMethodList.add(authMethod);
    }

    /**
     * Copies into a new list, so a null argument yields an empty list.
     */
    public RemoveAuthMethodsRequest(List<AuthMethod> authMethodList) {
        this.authMethodList = new ArrayList<>();

        if(authMethodList != null) {
            this.authMethodList.addAll(authMethodList);
        }
    }

    public List<AuthMethod> getAuthMethodList() {
        return authMethodList;
    }
}
