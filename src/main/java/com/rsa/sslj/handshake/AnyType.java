/*
 * Decodes an ASN.1 ANY field by copying the whole encoded element, nested elements included, into
 * an AnyValue whose type carries the identifier that was read. The shared ANY instance has every
 * tag set to -1, which the tag checks treat as accepting any tag; copyWith makes tagged or named
 * variants of it.
 */
package com.rsa.sslj.handshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents the ANY and ANY DEFINED BY ASN.1 types.
 */
public final class AnyType extends TaggedType
{
    public static final AnyType ANY = new AnyType();
    
    private AnyType()
    {
        super(-1, -1, -1, null);
    }

    private AnyType(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, -1, name);
    }
    
    // Copies one complete element, including nested elements, from the reader to the stream
    private static void writeTlv(OutputStream out, Asn1Reader reader) throws IOException
    {
        out.write(reader.getBytes());
        if (reader.isConstructed())
        {
            // Nested elements are copied by recursion, so the recursion depth follows the nesting
            // depth of the encoding.
            while (reader.next())
            {
                writeTlv(out, reader);
            }
            out.write(reader.getBytes());
        }
        else
        {
            out.write(reader.readContent());
        }
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String name)
    {
        return new AnyType(explicitTag, implicitTag, name);
    }

    @Override
    boolean matchesTag(int tag)
    {
        // An effective tag of -1 accepts every tag; otherwise the tag must match exactly.
        return getEffectiveTag() == -1 || tag == getEffectiveTag();
    }

    @Override
    boolean hasSameTags(TaggedType other)
    {
        // Explicit tags must agree, while an unset implicit tag (-1) accepts any implicit tag of
        // the other type.
        return getEffectiveTag() == -1
            || (getExplicitTag() == other.getExplicitTag()
                && (getImplicitTag() == -1 || getImplicitTag() == other.getImplicitTag()));
    }

    @Override
    public int getTagValue()
    {
        return getEffectiveTag();
    }

    @Override
    Asn1Value decodeImplicit(Asn1Reader reader) throws IOException
    {
        return decodeContent(reader);
    }

    @Override
    Asn1Value decodeContent(Asn1Reader reader) throws IOException
    {
        int tag = reader.getIdentifier();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, reader);
        
        byte[] content = out.toByteArray();
        
        // retag is false because the identifier read above is already set directly as the implicit
        // tag, and the name is dropped.
        return new AnyValue((AnyType)copyWith(getExplicitTag(), tag, null), false, content);
    }
    
    @Override
    public String toString()
    {
        return super.toString() + "ANY";
    }

}
