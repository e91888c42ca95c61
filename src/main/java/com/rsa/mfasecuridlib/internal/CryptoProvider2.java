package com.rsa.mfasecuridlib.internal;

/**
 * The crypto helper a library instance creates for itself; it also keeps the key given with the
 * token being imported.
 */
public class CryptoProvider2 extends CryptoProvider {

    public byte[] importKey;

    public void setImportKey(byte[] key) {
        clear(importKey);
        importKey = key == null ? null : key.clone();
    }

    public void wipe(byte[] data) {
        clear(data);
    }
}
