/*
 * Stand-in for the JCP "X.509 v1" validator parameters (outside toolkit, not available): the
 * trust anchors and revocation switch of a plain PKIX validation.
 */
package com.rsa.jcp;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Set;

public class X509V1ValidatorParameters extends PKIXParameters {
    public X509V1ValidatorParameters(Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException {
        super(trustAnchors);
    }
}
