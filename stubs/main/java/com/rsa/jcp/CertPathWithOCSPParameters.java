/*
 * Stand-in for the JCP path validation parameters with OCSP (outside toolkit, not available):
 * PKIX builder parameters plus the OCSP settings.
 */
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

public class CertPathWithOCSPParameters implements CertPathParameters {
    private final PKIXBuilderParameters certPathParameters;
    private final OCSPParameters ocspParameters;

    public CertPathWithOCSPParameters(PKIXBuilderParameters certPathParameters, OCSPParameters ocspParameters) {
        this.certPathParameters = certPathParameters;
        this.ocspParameters = ocspParameters;
    }

    public CertPathParameters getCertPathParameters() {
        return certPathParameters;
    }


    @Override
    public Object clone() {
        return new CertPathWithOCSPParameters((PKIXBuilderParameters) certPathParameters.clone(), ocspParameters);
    }
}
