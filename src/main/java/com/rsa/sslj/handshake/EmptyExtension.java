/*
 * Hello extension of type TRUNCATED_HMAC with no body: it always writes the same fixed four-byte
 * encoding and accepts only an empty body.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public final class EmptyExtension implements HelloExtension
{
    private final static byte[] ENCODED_EMPTY = new byte[] { 0, 4, 0, 0 };
    
    @Override
    public void write(ByteBuffer output)
    {
        output.put(ENCODED_EMPTY);
    }
    
    @Override
    public void parse(byte[] input)
    {
        // Any body byte is rejected with SslErrorException code 50.
        if (input.length != 0)
        {
            throw new SslErrorException(50);
        }
    }
    
    @Override
    public byte[] getData()
    {
        // Returns the shared constant array itself, so callers must not modify it.
        return ENCODED_EMPTY;
    }
    
    @Override
    public ExtensionType getType()
    {
        return ExtensionType.TRUNCATED_HMAC;
    }
    
    @Override
    public int getDataLength()
    {
        return ENCODED_EMPTY.length;
    }
    
    @Override
    public int getTotalLength()
    {
        return ENCODED_EMPTY.length;
    }
}
