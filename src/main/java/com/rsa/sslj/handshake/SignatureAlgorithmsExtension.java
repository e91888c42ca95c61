/*
 * Hello extension for signature algorithms. The constructors choose or build the encoded form: a
 * fixed default table, one of the Suite B tables when strict Suite B enforcement is on, or an
 * encoding built from given schemes. parse turns a received body into SignatureScheme values;
 * write and getTotalLength always throw, so the encoding is read through getData.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;

public final class SignatureAlgorithmsExtension implements HelloExtension
{
    private final static byte[] DEFAULT_SIG_ALGS = new byte[] {
        0, 13,
        0, 26,
        0, 24,
        6, 3,
        5, 3,
        4, 3,
        3, 3,
        6, 1,
        5, 1,
        4, 1,
        3, 1,
        2, 3,
        2, 1,
        4, 2,
        2, 2
    };
    private final static byte[] SUITE_B_128_ALGS = new byte[] {
        0, 13,
        0, 6,
        0, 4,
        5, 3,
        4, 3
    };
    private final static byte[] SUITE_B_256_ALGS = new byte[] {
        0, 13,
        0, 4,
        0, 2,
        4, 3
    };
    private final static byte[] SUITE_B_192_ALGS = new byte[] {
        0, 13,
        0, 4,
        0, 2,
        5, 3
    };
    
    private SignatureScheme[] signatureSchemes;
    private byte[] encodedData = null;
    
    public SignatureAlgorithmsExtension()
    {
        encodedData = DEFAULT_SIG_ALGS;
    }
    
    public SignatureAlgorithmsExtension(SuiteBMode suiteBMode)
    {
        // Only STRICT enforcement narrows the list; a null mode or any other level keeps the
        // default table.
        if (suiteBMode == null || suiteBMode.getEnforcementLevel() != SuiteBMode.EnforcementLevel.STRICT)
        {
            encodedData = DEFAULT_SIG_ALGS;
        }
        else
        {
            SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();
            
            if (securityLevel == SuiteBMode.SecurityLevel.NONE)
            {
                encodedData = DEFAULT_SIG_ALGS;
            }
            else
            {
                // Any level other than NONE and LEVEL_192 gets the 128 table.
                if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192)
                {
                    encodedData = SUITE_B_192_ALGS;
                }
                else
                {
                    encodedData = SUITE_B_128_ALGS;
                }
            }
        }
    }
    
    public SignatureAlgorithmsExtension(SignatureScheme[] algs)
    {
        int numAlgs = algs.length;
        // Four header bytes, a two-byte list length, then two bytes per scheme; example: 3 schemes
        // give size 12, an extension length of 8 and a list length of 6.
        int size = 4 + 2 + (2 * numAlgs);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put((byte)0);
        // Writes a zero high byte then the type value as one byte, which assumes the type value
        // fits in 8 bits.
        buffer.put((byte)getType().getIntValue());
        buffer.put((byte)((size - 4) >> 8));
        buffer.put((byte)(size - 4));
        buffer.put((byte)((size - 6) >> 8));
        buffer.put((byte)(size - 6));
        for (int i = 0; i < numAlgs; ++i)
        {
            SignatureScheme scheme = algs[i];
            // Each entry is the signature code byte followed by the hash code byte.
            buffer.put(scheme.getSignatureCode());
            buffer.put(scheme.getHashCode());
        }
        encodedData = buffer.array();
    }
    
    @Override
    public void write(ByteBuffer output)
    {
        throw new SslRuntimeException(
            "This should never be called on the server side");
    }
    
    @Override
    public void parse(byte[] input)
    {
        int dataLength = input.length;
        // Rejects an empty or odd-length body with code 50; the list length in the first two bytes
        // is not checked against the rest. Example: an 8-byte body passes bytes 2 to 7 to
        // SignatureScheme.parse.
        if (dataLength == 0 || dataLength % 2 != 0)
        {
            throw new SslErrorException(50);
        }
        // the data length includes the two bytes of length of the algorithms
        // list, so we exclude them
        signatureSchemes = SignatureScheme.parse(input, 2, dataLength - 2);
    }
    
    public SignatureScheme[] getSignatureSchemes()
    {
        return signatureSchemes;
    }
    
    @Override
    public byte[] getData()
    {
        return encodedData;
    }
    
    @Override
    public ExtensionType getType()
    {
        return ExtensionType.SIGNATURE_ALGORITHMS;
    }
    
    @Override
    public int getDataLength()
    {
        return encodedData.length;
    }
    
    @Override
    public int getTotalLength()
    {
        throw new SslRuntimeException(
            "This should never be called on the server side");
    }
}
