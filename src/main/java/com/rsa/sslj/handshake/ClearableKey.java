package com.rsa.sslj.handshake;

/**
 * Key material, or an object holding it, that can zero itself.
 */
public interface ClearableKey
{
    void clear();
}
