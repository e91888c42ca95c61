/*
 * Keyed record MAC built on a JCE Mac chosen from the cipher suite's HMAC name, or the matching
 * SslMac name for SSL 3.0. Each record begins with updateHeader, which resets the Mac and feeds
 * the sequence number, content type, version (not for SSL 3.0) and length; content follows through
 * update; then computeMac or appendMac writes the tag, or verifyMac checks one. sequenceNumber is
 * shared state advanced once per updateHeader call, so calls must follow the records in order.
 * macBuffer holds full results whenever the tag is truncated to 10 bytes and for every
 * verification.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;


import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class TlsMacImpl implements TlsMac 
{
    /**
     * Reused scratch space for the big-endian sequence number fed into each header.
     */
    private final byte[] sequenceBytes = new byte[8];
    private final ProtocolVersion version;
    private final int blockSize;
    private final Mac mac;
    /**
     * Sized to the Mac's full output length.
     */
    private final byte[] macBuffer;
    /**
     * Bytes actually written or compared; smaller than macBuffer only when truncation applies.
     */
    private final int macLength;
    private long sequenceNumber;
    
    /**
     * Both null counts as equal, one null as unequal, and differing lengths as unequal; otherwise
     * every byte is compared without stopping at the first difference, so the run time does not
     * reveal where a mismatch lies.
     */
    private static boolean constantTimeEquals(byte[] a, int aOfs, int aLen,
                                              byte[] b, int bOfs, int bLen)
    {
        boolean equals = false;
        
        if ((a != null) && (b != null))
        {
            int diffs = 0;
            
            if (aLen != bLen)
            {
                diffs = 1;
            }
            else
            {
                for (int i = aLen - 1; i >= 0; --i)
                {
                    if (a[aOfs + i] != b[bOfs + i])
                    {
                        diffs++;
                    }
                }
            }
            
            equals = diffs == 0;
        }
        else if (a == null && b == null)
        {
            equals = true;   
        }
        
        return equals;
    }
    
    @Override
    public void clear()
    {
        if (Debug.isVerbose())
        {
            Debug.println("Clearing sensitive MAC data");
        }
        
        // Delegates wiping of the Mac's key state to SensitiveDataClearer.
        SensitiveDataClearer.clear(mac);
    }
    
    TlsMacImpl(CipherSuite2 cipherSuite,
               SecretKey macKey,
               Provider provider,
               ProtocolVersion version,
               boolean truncatedMac)
            throws InvalidKeyException, NoSuchAlgorithmException
    {   
        this.version = version;

        String hmacName = cipherSuite.getHmacName();
        String macName;
        
        // Example: "HmacSHA256" yields macName "SHA256"; a name without "Hmac" yields an empty
        // macName and fails the block size check below.
        int baseNameStartIndex = hmacName.indexOf("Hmac");
        if (baseNameStartIndex >= 0)
        {
            macName = hmacName.substring(baseNameStartIndex + 4); 
        }
        else
        {
            macName = "";
        }
        
        // For SSL 3.0, "HmacSHA1" becomes "SslMacSHA1", so the provider must offer that algorithm.
        if (this.version == ProtocolVersion.SSL_V3 && baseNameStartIndex >= 0)
        {
            hmacName = StringUtils.builder("SslMac")
                                  .append(hmacName.substring(baseNameStartIndex + 4)).toString();
        }
        
        // block size of the underlying hash function
        int blockSize;
        // Only MD5, SHA1, SHA256 and SHA384 are recognised; anything else throws before the Mac is
        // created.
        if (macName.equalsIgnoreCase("SHA384"))
        {
            blockSize = 128;
        }
        else if (macName.equalsIgnoreCase("MD5") || 
                 macName.equalsIgnoreCase("SHA1") ||
                 macName.equalsIgnoreCase("SHA256"))
        {
            blockSize = 64;
        }
        else
        {
            throw new SslRuntimeException(StringUtils.concat("Unknown MAC algorithm ", hmacName));
        }
        
        this.blockSize = blockSize;

        this.mac = Mac.getInstance(hmacName, provider);

        this.mac.init(macKey);
        int macLength = mac.getMacLength();
        macBuffer = new byte[macLength];
        // Example: HmacSHA1 outputs 20 bytes; with truncation under TLS the tag is 10 bytes, under
        // SSL 3.0 it stays 20.
        this.macLength = (truncatedMac && this.version != ProtocolVersion.SSL_V3) ? 10 : macLength;
        sequenceNumber = 0;
        
        if (Debug.isVerbose())
        {
            Debug.println("***Created and initialized Mac");
            Debug.println("MacAlg: " + hmacName);
            Debug.println("MacKey algorithm: " + macKey.getAlgorithm());
            Debug.println("Mac length used: "+this.macLength);
        }
    }

    /**
     * Update the MAC code with the record header information.
     * 
     * @param contentType
     *            the data record content type value.
     * @param length
     *            the length of the data portion of the data record.
     */
    @Override
    public void updateHeader(int contentType, int length)
    {        
        // Reset drops any input fed since the last doFinal, so a record always starts clean.
        mac.reset();
        
        byte[] sequenceBytes = this.sequenceBytes;
        // Post-increment: the first record uses sequence 0.
        ByteUtil.writeLong(sequenceNumber++, sequenceBytes, 0);
        mac.update(sequenceBytes);

        mac.update((byte) contentType);
        if (version != ProtocolVersion.SSL_V3)
        {
            int protoVersion = version.getCode();
            mac.update((byte) (protoVersion >>> 8));
            mac.update((byte) protoVersion);
        }
        
        // Only the low 16 bits of length are fed.
        mac.update((byte) (length >>> 8));
        mac.update((byte) length);
    }

    /**
     * Computes the MAC over the record content and verifies it against the
     * MAC that follows the content in the buffer.
     * 
     * @param type
     *            record type
     * @param buffer
     *            Buffer holding the content followed by its MAC.
     */
    @Override
    public void macRecord(int type, ByteBuffer buffer)
    {
        // Content is everything remaining except the trailing tag; example: 36 remaining with a
        // 20-byte tag gives 16 content bytes.
        final int size = buffer.remaining() - macLength;

        if (size < 0)
        {
            throw new SslErrorException(
                "TLSCiphertext fragment smaller than MAC size.",
                20);
        }

        updateHeader(type, size);
        
        // Reads the backing array directly, so the buffer must be array-backed; its position is
        // left unchanged.
        byte[] array = buffer.array();
        int arrayOffset = buffer.arrayOffset();
        int position = buffer.position();
        int offset = arrayOffset + position;
        
        update(array, offset, size);
        verifyMac(array, offset + size);
    }

    @Override
    public void update(ByteBuffer input)
    {
        int remaining = input.remaining();
        byte[] array = input.array();
        int arrayOffset = input.arrayOffset();
        int position = input.position();
        mac.update(array, arrayOffset + position, remaining);
        ((Buffer) input).position(position + remaining);
    }
    
    @Override
    public void computeMac(byte[] result, int offset)
    {
        byte[] macResult;
        int macOffset;
        int macLength = this.macLength;
        
        // When truncated, the full result goes to macBuffer and only the first macLength bytes are
        // copied out; otherwise doFinal writes straight into the caller's array.
        if (macLength < macBuffer.length)
        {
            macResult = macBuffer;
            macOffset = 0;
        }
        else
        {
            macResult = result;
            macOffset = offset;
        }
        
        try
        {
            mac.doFinal(macResult, macOffset);
        }
        catch (ShortBufferException e)
        {
            // Both a too-short destination and a failed copy surface as BufferOverflowException.
            throw new BufferOverflowException();
        }
        
        if (macLength < macBuffer.length)
        {
            try
            {
                System.arraycopy(macBuffer, 0, result, offset, macLength);
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new BufferOverflowException();
            }
        }
    }
    
    @Override
    public void update(byte[] buffer, int offset, int length)
    {
        mac.update(buffer, offset, length);
    }
    
    @Override
    public int getBlockSize()
    {
        return blockSize;
    }
    
    @Override
    public void appendMac(ByteBuffer dest)
    {
        int macLength = this.macLength;
        int remaining = dest.remaining();
        
        // Checked up front so no bytes are written when the tag cannot fit.
        if (remaining < macLength)
        {
            throw new BufferOverflowException();
        }
        
        byte[] buffer = dest.array();
        int offset = dest.arrayOffset() + dest.position();
        computeMac(buffer, offset);
        ((Buffer) dest).position(dest.position() + macLength);
    }
    
    @Override
    public void verifyMac(byte[] src, int offset)
    {
        try
        {
            // Always finishes into macBuffer, then compares only the first macLength bytes, which
            // is how a truncated tag is checked.
            mac.doFinal(macBuffer, 0);
        }
        catch (ShortBufferException e)
        {
            throw new SslRuntimeException(e);
        }
        
        int macLength = this.macLength;
        
        // A mismatch raises SslErrorException code 20.
        if (!constantTimeEquals(src, offset, macLength, macBuffer, 0, macLength))
        {
            throw new SslErrorException("MAC data does not match.", 20);
        }
    }
    
    @Override
    public int getMacLength()
    {
        return macLength;
    }
    
    @Override
    public void verifyMacInBuffer(ByteBuffer buffer)
    {
        // Underflow rather than an SSL error, as too few bytes means no tag is present to check.
        if (buffer.remaining() < macLength)
        {
            throw new BufferUnderflowException();
        }
        
        byte[] array = buffer.array();
        int ofs = buffer.arrayOffset() + buffer.position();
        verifyMac(array, ofs);
        ((Buffer) buffer).position(buffer.position() + macLength);
    }
}
