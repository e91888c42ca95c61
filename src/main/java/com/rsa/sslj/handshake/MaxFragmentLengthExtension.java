/*
 * Hello extension carrying a one-byte fragment length code from 1 to 4, mapped to 512, 1024, 2048
 * or 4096 bytes through FRAGMENT_LENGTHS. The code comes either from the constructor or from
 * parse, and both keep encodedValue's last byte equal to lengthCode.
 */
package com.rsa.sslj.handshake;


import java.nio.ByteBuffer;

public final class MaxFragmentLengthExtension implements HelloExtension
{
    private final static int EXTENSION_LENGTH = 5;
    private final static byte[] HEADER_BYTES = new byte[] { 0, 1, 0, 1 };
    /**
     * Indexed by length code; slot 0 is what a default-constructed instance reports.
     */
    private final static int[] FRAGMENT_LENGTHS = new int[] { 0, 512, 1024, 2048, 4096 };
    
    /**
     * Four header bytes plus the code byte; the header matches HEADER_BYTES so write and getData
     * agree.
     */
    private byte[] encodedValue = new byte[] { 0, 1, 0, 1, 0};
    /**
     * Zero after the no-argument constructor, which makes getFragmentLength return 0 and write
     * emit code 0 until parse runs.
     */
    private byte lengthCode;
    
    public MaxFragmentLengthExtension()
    {
    }
    
    public MaxFragmentLengthExtension(int fragmentLengthCode)
    {
        // Only codes 1 to 4 have a table entry; anything else would index past FRAGMENT_LENGTHS or
        // hit the 0 slot.
        if (fragmentLengthCode < 1 || fragmentLengthCode > 4)
        {
            throw new IllegalArgumentException(
                StringUtils.concat("Using an illegal value to construct " +
                      "TLSMaxFragmentLengthExtension: ", fragmentLengthCode));
        }
        lengthCode = (byte)fragmentLengthCode;
        encodedValue[EXTENSION_LENGTH - 1] = lengthCode;
    }
    
    public int getFragmentLength()
    {
        // Example: code 3 gives FRAGMENT_LENGTHS[3] = 2048.
        return FRAGMENT_LENGTHS[lengthCode];
    }
    
    @Override
    public void write(ByteBuffer output)
    {
        output.put(HEADER_BYTES);
        output.put(lengthCode);
    }
    
    @Override
    public void parse(byte[] input)
    {
        // A body of any length other than one byte fails with code 50; an out-of-range code fails
        // with code 47.
        if (input.length != 1)
        {
            throw new SslErrorException(50);
        }
        // The byte is signed, so values above 127 arrive negative and fall under the lower bound.
        if (input[0] < 1 || input[0] > 4)
        {
            throw new SslErrorException(47);
        }
        lengthCode = input[0];
        encodedValue[EXTENSION_LENGTH - 1] = input[0];
    }
    
    @Override
    public byte[] getData()
    {
        return encodedValue;
    }
    
    @Override
    public ExtensionType getType()
    {
        return ExtensionType.MAX_FRAGMENT_LENGTH;
    }
    
    @Override
    public int getDataLength()
    {
        return EXTENSION_LENGTH;
    }
    
    @Override
    public int getTotalLength()
    {
        return EXTENSION_LENGTH;
    }
}
