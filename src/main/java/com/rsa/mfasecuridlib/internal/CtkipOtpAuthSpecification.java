package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;

/**
 * Specification of an OTP authenticator provisioned over CT-KIP: the server URL, the activation
 * code and the flag handed on to the CT-KIP token builder, all fixed at construction.
 */
public class CtkipOtpAuthSpecification extends OtpAuthMethodSpecification {

    public final String url;
    public final String activationCode;
    public final boolean deviceBound;

    public CtkipOtpAuthSpecification(String url, String activationCode, boolean deviceBound) {
        this.url = url;
        this.activationCode = activationCode;
        this.deviceBound = deviceBound;
    }
}
