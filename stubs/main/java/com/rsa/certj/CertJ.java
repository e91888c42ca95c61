/*
 * Stand-in for the Cert-J toolkit object (outside toolkit, not available): the legacy SSL-J API
 * takes one; its certificate services are not offered by this stand-in.
 */
package com.rsa.certj;

public class CertJ {
    public CertJ() {
    }
}
