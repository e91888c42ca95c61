package com.rsa.ssl;

/**
 * Checked exception of the legacy SSL-J API.
 */
public class SSLException extends Exception
{
    public SSLException(String message)
    {
        super(message);
    }

    public SSLException(Exception cause)
    {
        super(cause);
    }

    public SSLException(String message, Exception cause)
    {
        super(message, cause);
    }
}
