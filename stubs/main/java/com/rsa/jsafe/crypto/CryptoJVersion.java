/*
 * Stand-in for the Crypto-J version information (outside toolkit, not available): names the
 * stand-in provider and the BouncyCastle version it hands on to.
 */
package com.rsa.jsafe.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CryptoJVersion {
    private CryptoJVersion() {
    }

    public static String getVersionString() {
        return "JsafeJCE stand-in over " + new BouncyCastleProvider().getInfo();
    }
}
