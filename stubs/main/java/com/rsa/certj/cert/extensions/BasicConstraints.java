/*
 * Stand-in for the Cert-J basicConstraints extension (outside toolkit, not available).
 */
package com.rsa.certj.cert.extensions;

public class BasicConstraints {
    private final boolean critical;
    private final int pathLen;
    private final boolean ca;

    /** pathLenConstraint as java.security.cert.X509Certificate.getBasicConstraints gives it. */
    public BasicConstraints(boolean critical, int basicConstraints) {
        this.critical = critical;
        this.ca = basicConstraints != -1;
        this.pathLen = basicConstraints == Integer.MAX_VALUE ? -1 : basicConstraints;
    }

    public boolean getCriticality() {
        return critical;
    }

    public boolean getCA() {
        return ca;
    }

    /** -1 for no limit. */
    public int getPathLen() {
        return pathLen;
    }
}
