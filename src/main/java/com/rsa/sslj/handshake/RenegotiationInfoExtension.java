/*
 * Hello extension for renegotiation info whose body is a one-byte length followed by verify data.
 * The array constructor clones the data and prebuilds the full encoding, type and length header
 * included, which write, getData and the length methods reuse; parse only extracts the verify data
 * from a received body.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public final class RenegotiationInfoExtension implements HelloExtension
{
    /**
     * clientVerifyData comes from the constructor or from parse; encodedData is built only by the
     * array constructor.
     */
    byte[] clientVerifyData, encodedData;
    
    public RenegotiationInfoExtension()
    {
    }

    public RenegotiationInfoExtension(byte[] renegotiatedConnection)
    {
        if (renegotiatedConnection == null)
        {
            throw new IllegalArgumentException("renegotiatedConnection is null");
        }
        // Cloned so later changes to the caller's array don't alter the encoding.
        clientVerifyData = renegotiatedConnection.clone();
        // Two bytes of type, two of body length and one count byte around the data; example: 12
        // bytes of verify data give a 17-byte encoding whose body length field is 13 and count
        // byte is 12.
        int size = 1 + clientVerifyData.length + 4;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        MessageCodec.writeUint16(buffer, getType().getIntValue());
        // write the encoded size, which is 1 more than the client verify data
        MessageCodec.writeUint16(buffer, clientVerifyData.length + 1);
        buffer.put((byte) clientVerifyData.length);
        buffer.put(clientVerifyData);
        encodedData = buffer.array();
    }
    
    @Override
    public void write(ByteBuffer output)
    {
        output.put(encodedData);
    }

    @Override
    public void parse(byte[] body)
    {
        if (body.length < 1)
        {
            throw new SslErrorException("Received empty renegotiation_info " +
                                          "extension",
                                          47);
        }

        // Masked to read the count byte as 0 to 255 rather than a signed value.
        int renegotiationConnectionLength = (body[0] & 0xff);
        // The count may not exceed the bytes after it; extra trailing bytes are accepted and
        // ignored.
        if (renegotiationConnectionLength > (body.length - 1))
        {
            throw new SslErrorException("Received renegotiation_info " +
                                          "extension with invalid encoding",
                                          47);
        }

        // A count of 0 yields an empty array.
        clientVerifyData = new byte[renegotiationConnectionLength];
        System.arraycopy(body, 1, clientVerifyData, 0, renegotiationConnectionLength);
    }
    
    public byte[] getClientVerifyData()
    {
        return clientVerifyData;
    }

    @Override
    public byte[] getData()
    {
        return encodedData;
    }
    
    @Override
    public ExtensionType getType()
    {
        return ExtensionType.RENEGOTIATION_INFO;
    }
    
    @Override
    public int getDataLength()
    {
        return encodedData.length;
    }
    
    @Override
    public int getTotalLength()
    {
        return encodedData.length;
    }
}
