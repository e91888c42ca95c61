/*
 * An OTP authentication method specification carrying one key and value pair, both fixed in the
 * constructor.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;

public class KeyedOtpAuthSpecification extends OtpAuthMethodSpecification {

    public final String key;
    public final String value;

    public KeyedOtpAuthSpecification(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
