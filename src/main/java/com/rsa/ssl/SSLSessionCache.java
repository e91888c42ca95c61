package com.rsa.ssl;

/**
 * External session cache of the legacy SSL-J API: encoded sessions by session id (adapted to
 * com.rsa.jsse.SSLSessionCache by SessionCacheAdapter).
 */
public abstract class SSLSessionCache
{
    public enum ErrorType {
        INVALID_CONTEXT_ID,
        DER_DECODING_ERROR,
        DER_UNSUPPORTED_VERSION,
        EXTERNAL_CACHE_ERROR;
    }

    public abstract byte[] getSession(byte[] sessionId);

    public abstract void putSession(byte[] sessionId, byte[] data);

    public abstract void removeSession(byte[] sessionId);

    /** Errors are ignored unless a subclass reports them. */
    public void onError(byte[] sessionId, ErrorType errorType, String message)
    {
    }
}
