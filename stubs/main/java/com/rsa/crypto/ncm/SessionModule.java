// Stand-in for the crypto toolkit's SessionModule (the toolkit is not on any registry): a module
// bound to a PKCS #11 session. No PKCS #11 device exists here, so nothing implements it.
package com.rsa.crypto.ncm;

public interface SessionModule {

    void closeSession();
}
