/*
 * Unchecked exception type carrying an optional message and cause, with the four standard
 * RuntimeException constructor forms.
 */
package com.rsa.sslj.handshake;

public class TlsRuntimeException extends RuntimeException
{
    public TlsRuntimeException()
    {
    }
    
    public TlsRuntimeException(String message)
    {
        super(message);
    }
    
    public TlsRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public TlsRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
