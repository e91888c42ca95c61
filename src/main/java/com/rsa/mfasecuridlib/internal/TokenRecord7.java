/*
 * Holds an alias, expiry, token string, IV, public key and a version that starts at -1.
 */
package com.rsa.mfasecuridlib.internal;

public class TokenRecord7 {

    public String alias;
    public long expiry;
    public String token;
    public byte[] iv;
    public int version = -1;
    public byte[] publicKey;

    public void setVersion(int version) {
        this.version = version;
    }

}
