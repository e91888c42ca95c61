/*
 * Exposes a com.rsa.ssl session cache to the JSSE layer as a com.rsa.jsse SSLSessionCache. Session
 * lookups, stores and removals are forwarded with their byte arrays unchanged.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SSLSessionCache;

public class SessionCacheAdapter extends SSLSessionCache {
    private final com.rsa.ssl.SSLSessionCache delegate;
    
    public SessionCacheAdapter(com.rsa.ssl.SSLSessionCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getSession(byte[] sessionId) {
        return delegate.getSession(sessionId);
    }

    @Override
    public void onError(byte[] sessionId, SSLSessionCache.ErrorType errorType, String message) {
        // The invalid context id, DER decoding and unsupported DER version errors map to the
        // same-named public types. Any other JSSE error type is reported as EXTERNAL_CACHE_ERROR.
        com.rsa.ssl.SSLSessionCache.ErrorType newErrorType;
        if (errorType == SSLSessionCache.ErrorType.INVALID_CONTEXT_ID) {
            newErrorType = com.rsa.ssl.SSLSessionCache.ErrorType.INVALID_CONTEXT_ID;
        } else if (errorType == SSLSessionCache.ErrorType.DER_DECODING_ERROR) {
            newErrorType = com.rsa.ssl.SSLSessionCache.ErrorType.DER_DECODING_ERROR;
        } else if (errorType == SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION) {
            newErrorType = com.rsa.ssl.SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION;
        } else {
            newErrorType = com.rsa.ssl.SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR;
        }
        
        delegate.onError(sessionId, newErrorType, message);
    }

    @Override
    public void putSession(byte[] sessionId, byte[] data) {
        delegate.putSession(sessionId, data);
    }

    @Override
    public void removeSession(byte[] sessionId) {
        delegate.removeSession(sessionId);
    }

    
}
