package com.rsa.jsse;

import com.rsa.sslj.handshake.SessionContextImpl;

import javax.net.ssl.SSLContext;

/**
 * Abstract class, to provide an external session cache for SSL
 * sessions.  This cache can be configured to be used by an SSLContext.
 */
public abstract class SSLSessionCache
{
    /*
     * Enumeration of possible error types
     */
    public enum ErrorType {
        /**
         * These are the error kinds passed to onError; the default onError ignores every one of
         * them.
         */
        INVALID_CONTEXT_ID,
        DER_DECODING_ERROR,
        DER_UNSUPPORTED_VERSION,
        EXTERNAL_CACHE_ERROR;
    }
    
    /**
     * Sets external SSL session cache on the SSLContext.
     * 
     * @param sslContext The SSLContext instance to which the external
     *                   session cache is attached to.
     * @param contextID The ID of the SSLContext.
     * @param cache The session cache. 
     */ 
    public static void setExternalSessionCache(SSLContext sslContext, 
                                               byte[] contextID,
                                               SSLSessionCache cache)
    {
        // All arguments are checked before anything is attached, so a rejected call leaves the
        // context unchanged.
        if ( sslContext == null ) {
            throw new IllegalArgumentException("SSLContext must not be null.");
        }
        if ( contextID == null ) {
            throw new IllegalArgumentException("Context ID must not be null.");
        }
        if ( cache == null ) {
            throw new IllegalArgumentException("SSLSessionCache must not be null.");
        }
        // Only a server session context that is a SessionContextImpl can hold the cache; any other
        // context is rejected. Client session contexts never get the external cache.
        if ( ! ( sslContext.getServerSessionContext() instanceof SessionContextImpl) ) {
            throw new IllegalArgumentException("Unable to attach external SSL session cache, invalid SSLContext instance.");
        }
        ((SessionContextImpl)sslContext.getServerSessionContext())
                .setExternalCache(contextID, cache);
    }
    
    /**
     * Retrieves an SSL session from the external session cache.
     * 
     * @param sessionID The session ID of the SSL session
     * @return The data of the SSL session.
     */
    public abstract byte [] getSession(final byte [] sessionID);

    /**
     * Inserts an SSL session in the external session cache.
     * 
     * @param sessionID The session ID of the SSL session 
     * @param sessionData The data of the SSL session
     */
    public abstract void putSession(byte [] sessionID, byte [] sessionData);

    /**
     * Removes an SSL session from the external session cache.
     * 
     * @param sessionID The session ID of the SSL session
     */
    public abstract void removeSession(final byte[] sessionID);

    /**
     * Action to be taken when an error occurs.
     * 
     * @param contextID The ID of the SSLContext
     * @param errorType The type of the error which was thrown
     * @param message A detailed description of the error
     */
    public void onError(byte[] contextID, ErrorType errorType, String message)
    {
        // do nothing...
    }
}
