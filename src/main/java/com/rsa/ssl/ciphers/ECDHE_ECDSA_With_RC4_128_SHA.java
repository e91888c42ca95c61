package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>ECDHE_ECDSA_With_RC4_128_SHA</TT>: Elliptic Curve key exchange with ECDSA.
 * RC4, 128-bit keys.  SHA-1
 */
public final class ECDHE_ECDSA_With_RC4_128_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_RC4_128_SHA";

    /**
     * JSSE CipherSuite name.
     */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_RC4_128_SHA");

    /**
     * Unique predefined ECDHE_ECDSA_With_RC4_128_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_RC4_128_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_RC4_128_SHA() {
        // This is the only suite here whose last flag is false. "RC4" has no mode or padding part
        // because RC4 is a stream cipher. INSTANCE must stay declared after JSSE_CIPHERSUITE_NAME.
        super(
        CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME,
        "ECDH",
        "ECDSA",
        "RC4",
        "SHA1",
        false,  // not EXPORT
        false,  // not ANON
        true,   // needs ephemeral
        false ); // not SSL v3
    }
}
