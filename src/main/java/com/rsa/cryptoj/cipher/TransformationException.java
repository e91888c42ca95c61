package com.rsa.cryptoj.cipher;

/**
 * A transformation or device name that cannot be parsed.
 */
public class TransformationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TransformationException(String message)
    {
        super(message);
    }
}
