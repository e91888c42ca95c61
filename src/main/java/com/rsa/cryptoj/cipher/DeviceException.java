package com.rsa.cryptoj.cipher;

/**
 * A device that is not available or cannot make a module.
 */
public class DeviceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DeviceException(String message)
    {
        super(message);
    }
}
