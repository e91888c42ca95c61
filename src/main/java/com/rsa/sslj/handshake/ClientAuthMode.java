package com.rsa.sslj.handshake;

import com.rsa.ssl.SSLException;

/**
 * This class contains details about client-side authentication.
 */
public final class ClientAuthMode
{
    // 0 = none, 1 = requested, 2 = required
    private int clientAuth = 0;

    /**
     * Always returns 0, 1 or 2, because setClientAuth admits no other value and the field starts
     * at 0.
     */
    public int getClientAuth()
    {
        return clientAuth;
    }

    /**
     * Set the type of client authentication to use: none, requested, or required.
     *
     * @param type 0 (none), 1 (requested) or 2 (required)
     * @exception SSLException Thrown if the supplied int does not correspond to
     * one of the defined types.
     */
    public void setClientAuth(int type) throws SSLException
    {
        // Values outside 0..2 are rejected, and the current setting is left unchanged.
        if (type == 0
            || type == 1
            || type == 2)
        {
            clientAuth = type;
        }
        else
        {
            throw new SSLException("The value must be either SSLParams.CLIENT_AUTH_NONE, "
                                   + "SSLParams.CLIENT_AUTH_REQUESTED or SSLParams.CLIENT_AUTH_REQUIRED, "
                                   + "but the value passed was<" + type + ">");
        }
    }

    boolean isAuthRequired()
    {
        return clientAuth == 2;
    }

    boolean isAuthRequested()
    {
        return clientAuth == 1;
    }
}
