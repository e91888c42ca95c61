package com.rsa.jsse.engine.util;

import java.security.PrivateKey;

/**
 * Tells keys that stay on a PKCS#11 token apart: their provider does not hand out the key
 * material (no encoding), so signing and decryption need the token's session.
 */
public final class KeyUtil {
    private KeyUtil() {
    }

    public static boolean isPkcs11Key(PrivateKey key) {
        return key != null && key.getEncoded() == null;
    }

    public static boolean isPkcs11RsaKey(PrivateKey key) {
        return isPkcs11Key(key) && "RSA".equals(key.getAlgorithm());
    }

    public static boolean isPkcs11DsaKey(PrivateKey key) {
        return isPkcs11Key(key) && "DSA".equals(key.getAlgorithm());
    }
}
