/*
 * Stand-in for the Cert-J toolkit object (outside toolkit, not available). No Cert-J provider
 * (path validation, OCSP, database) exists here: none is registered and no service can be bound.
 */
package com.rsa.certj;

import com.rsa.certj.provider.path.PKIXCertPath;

public class CertJ {
    public CertJ() {
    }

    public boolean isProviderRegistered(PKIXCertPath provider, int type) {
        return false;
    }

    public Service bindServices(int type) {
        throw new UnsupportedOperationException("No Cert-J providers in this build");
    }
}
