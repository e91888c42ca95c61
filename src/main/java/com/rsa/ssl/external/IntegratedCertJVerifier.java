/*
 * Implements Truster around a final CertJIntegrator, which is built in the constructor from
 * defaults, from a CertJ, or from a CertJ with a DatabaseService. getCertJIntegrator exposes it,
 * while verifyCertificate returns -1 without using it.
 */
package com.rsa.ssl.external;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CertJIntegrator;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLParams;

public class IntegratedCertJVerifier implements Truster {
    private final CertJIntegrator integrator;

    public IntegratedCertJVerifier() {
        integrator = new CertJIntegrator();
    }

    public IntegratedCertJVerifier(CertJ certJ) {
        integrator = new CertJIntegrator(certJ);
    }

    public IntegratedCertJVerifier(CertJ certJ, DatabaseService databaseService) {
        // The integrator takes the database service first and the CertJ second, the reverse of
        // this constructor's parameter order.
        integrator = new CertJIntegrator(databaseService,
                certJ);
    }

    public CertJIntegrator getCertJIntegrator() {
        return integrator;
    }

    @Override
    public int verifyCertificate(SSLParams sSLParams,
                                 X509Certificate[] x509Certificates,
                                 CipherSuite cipherSuite) {
        return -1;
    }

}
