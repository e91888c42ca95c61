package com.rsa.ssl;

/**
 * A cipher suite of the legacy SSL-J API (one class per suite in com.rsa.ssl.ciphers).
 */
public interface CipherSuite
{
    /** Legacy suites (RC4) are accepted in a configuration but not offered. */
    boolean isLegacy();

    /** The JSSE name of the suite, e.g. TLS_RSA_WITH_AES_128_CBC_SHA. */
    String getJsseCipherSuiteName(int protocolVersion);
}
