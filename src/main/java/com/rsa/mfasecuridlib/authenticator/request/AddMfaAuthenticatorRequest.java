/*
 * Extends the add request with the data an MFA registration carries: an app ID, a user account, a
 * registration code and a push token. Both constructors set the same four final fields and pass
 * the specifications and name up the chain.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.model.UserAccount;

import java.util.List;

/**
 * Add MFA Authenticator request.
 */
public class AddMfaAuthenticatorRequest extends AddAuthenticatorRequest {

    public final String appId;
    public final UserAccount userAccount;
    public final String registrationCode;
    public final String pushToken;

    /**
     * The single specification is appended to the parent's fresh list, so
     * getAuthMethodSpecifications returns a one-element list; a null specification becomes a null
     * element.
     */
    public AddMfaAuthenticatorRequest(String appId, UserAccount userAccount, String registrationCode, String pushToken, AuthMethodSpecification authMethodSpecification, String friendlyName) {
        super(authMethodSpecification, friendlyName);
        this.appId = appId;
        this.userAccount = userAccount;
        this.registrationCode = registrationCode;
        this.pushToken = pushToken;
    }

    /**
     * The list is stored as given, so passing null leaves the inherited specification list null.
     */
    public AddMfaAuthenticatorRequest(String appId, UserAccount userAccount, String registrationCode, String pushToken, List<AuthMethodSpecification> authMethodSpecifications, String friendlyName) {
        super(authMethodSpecifications, friendlyName);
        this.appId = appId;
        this.userAccount = userAccount;
        this.registrationCode = registrationCode;
        this.pushToken = pushToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }
}
