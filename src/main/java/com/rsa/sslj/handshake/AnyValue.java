package com.rsa.sslj.handshake;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A value of any type, encoded as an array of bytes.
 */
public final class AnyValue extends Asn1Value
{
    private final byte[] encoded;

    public AnyValue(AnyType type, ByteBuffer encoded)
    {
        this(type, ByteUtils.toArray(encoded));
    }

    AnyValue(AnyType type, boolean retag, byte[] encoded)
    {
        // With retag, the implicit tag is read from the first element of the bytes. The length is
        // the whole byte count, not implicitly tagged, because the bytes already hold tag and
        // length.
        super(retag ? type.withImplicitTag(readEncodedTag(encoded)) : type, encoded.length, false);

        // The bytes represent the complete encoding of the ANY value.
        this.encoded = encoded;
    }
    
    public AnyValue(AnyType type, byte [] encoded)
    {

        this(type, true, encoded);
    }


    public AnyValue(byte[] encoded)
    {
        this(AnyType.ANY, encoded);
    }

    /**
     * Helper method to parse the ANY bytes in order to discover the implicit tag.
     */
    private static int readEncodedTag(byte[] encoded)
    {
        
        try
        {
            Asn1Reader reader = Asn1Reader.of(encoded);
            
            // Only the first element's tag is read. Unparseable bytes raise TlsRuntimeException.
            reader.next();
            
            return reader.getIdentifier();
        }
        catch (IOException e)
        {
            throw new TlsRuntimeException("Invalid encoding");
        }
    }

    @Override
    Asn1Value withType(TaggedType type)
    {
        // Only the explicit tag may change; the implicit tag must stay equal to the one in the
        // bytes.
        if (type.getImplicitTag() != this.type.getImplicitTag())
        {
            throw new TlsRuntimeException("The implicit tag of an AnyValue cannot be changed.");
        }
        
        // The new value shares this value's byte array.
        return new AnyValue((AnyType)type, false, encoded);
    }

    @Override
    void writeContents(Asn1Writer writer)
    {
        writer.writeRaw(encoded, 0, encoded.length);
    }

    @Override
    void writeBerContents(Asn1Writer writer)
    {
        writeContents(writer);
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality compares the bytes alone, so values that differ only in explicit tag are equal.
        // hashCode also derives from the bytes alone.
        if (object != null && object instanceof AnyValue)
        {
            if (object == this)
            {
                return true;
            }
            AnyValue that = (AnyValue)object;
            return Arrays.equals(encoded, that.encoded);
        }
        else
        {
            return false;
        }
    }

    @Override
    void writeDerContents(Asn1Writer writer)
    {
        writeContents(writer);
    }

    /**
     * Returns true if the raw encoded bytes of this value represent a constructed
     * value, false if it represents a primitive value.
     * @return if this value is constructed
     */
    public boolean isConstructed()
    {
        try
        {
            Asn1Reader reader = Asn1Reader.of(encoded);
            reader.next();
            return reader.isConstructed();
        }
        catch (IOException e)
        {
            throw new TlsRuntimeException();
        }
    }
    
    public byte[] getBytes()
    {
        // Returns a copy, so callers cannot change this value through it.
        return encoded.clone();
    }

    @Override
    public int hashCode()
    {
        return ByteUtils.hashBytes(encoded);
    }

    /**
     * Gets the underlying byte array.
     * 
     * WARNING: Do not modify this buffer.
     * 
     * @return the underlying byte array
     */
    public byte[] getRawBytes()
    {
        return encoded;
    }

    public ByteBuffer asByteBuffer()
    {
        // The buffer wraps the same array, so writes through it change this value.
        return ByteBuffer.wrap(encoded);
    }
    
    @Override
    public String toString()
    {
        return ByteUtils.toHexAbbreviated(getBytes());
    }
}
