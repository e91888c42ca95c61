/*
 * Stand-in for the Cert-J PKIX certificate path provider (outside toolkit, not available): names
 * the provider asked for in CertJ.isProviderRegistered.
 */
package com.rsa.certj.provider.path;

public class PKIXCertPath {
    private final String name;

    public PKIXCertPath(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
