/*
 * Stand-in for the Cert-J certificate database service (outside toolkit, not available): an
 * in-memory store of CRLs and private keys by certificate.
 */
package com.rsa.certj;

import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseService {
    private final List<X509CRL> crls = new ArrayList<X509CRL>();
    private final Map<X509Certificate, JSAFE_PrivateKey> keys = new HashMap<X509Certificate, JSAFE_PrivateKey>();
    private int next;

    public void insertCRL(X509CRL crl) {
        crls.add(crl);
    }

    public void insertPrivateKeyByCertificate(X509Certificate cert, JSAFE_PrivateKey key) {
        keys.put(cert, key);
    }

    /** The first CRL, or null; nextCRL walks on from it. */
    public X509CRL firstCRL() {
        next = 0;
        return nextCRL();
    }

    public X509CRL nextCRL() {
        return next < crls.size() ? crls.get(next++) : null;
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(X509Certificate cert) {
        return keys.get(cert);
    }
}
