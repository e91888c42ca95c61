/*
 * Stand-in for a bound Cert-J service (outside toolkit, not available); CertJ.bindServices never
 * yields one here.
 */
package com.rsa.certj;

public class Service {
    private Service() {
    }
}
