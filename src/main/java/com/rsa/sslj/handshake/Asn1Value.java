package com.rsa.sslj.handshake;

/**
 * An ASN.1-encoded value that can be read from a byte stream or written to a byte stream.
 * Values must have a valid type in order to be written as they can be implicitly or
 * explicitly tagged.
 */
public abstract class Asn1Value
{
    private static final String CONTAINER_ERROR_MESSAGE = "Value is not of a container type.";
    private static final String SEQUENCE_ERROR_MESSAGE = "Value is not a SEQUENCE or SET.";
    
    final TaggedType type;
    final long length;
    
    private final long contentLength;
    private final long totalLength;

    /**
     * type must be non-null and have an implicit tag. A length of -1 marks an indefinite-length
     * value.
     */
    Asn1Value(TaggedType type, long length, boolean implicitlyTagged)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type parameter is null.");
        }
        if (type.getImplicitTag() == -1)
        {
            throw new TlsRuntimeException("Cannot construct a value for a type without an implicit tag defined.");
        }
        
        this.type = type;
        
        // -1 means indefinite length
        this.length = length;
        
        if (length != -1)
        {
            // When implicitlyTagged, the implicit tag's encoding is added around length. Otherwise
            // length is taken as already covering it.
            if (implicitlyTagged)
            {
                contentLength = Asn1Length.encodedLength(type.getImplicitTag(), length);
            }
            else
            {
                contentLength = length;
            }
            
            // contentLength is the size inside any explicit tag, and totalLength adds that tag's
            // encoding on top.
            if (type.isExplicit())
            {
                totalLength = Asn1Length.encodedLength(type.getExplicitTag(), contentLength);
            }
            else
            {
                totalLength = contentLength;
            }
        }
        else
        {
            // Both lengths are -1 for an indefinite value, so getTotalLength reports -1.
            contentLength = -1;
            totalLength = -1;
        }
    }

    /**
     * Returns the element of this container value at the specified index.
     * It is an error to call this method on a value that is not of a container type.
     * 
     * @param index The index of the contained value to retrieve.
     */
    public Asn1Value getElement(int index)
    {
        // Container subclasses override this; the base class always throws.
        throw new TlsRuntimeException(CONTAINER_ERROR_MESSAGE);
    }

    abstract Asn1Value withType(TaggedType type);

    /**
     * Returns the element of this SEQUENCE or SET value with the specified name.
     * It is an error to call this method on a value that is not a SEQUENCE or SET.
     * 
     * @param name The name of the contained value to retrieve.
     */
    public Asn1Value getNamedElement(String name)
    {
        throw new TlsRuntimeException(SEQUENCE_ERROR_MESSAGE);
    }

    /**
     * Writes the BER/DER representation of this value to the specified writer.
     * If this value is definite length it writes the BER/DER representation
     * of the value. If this value is indefinite length, it writes the BER
     * representation of the value, terminated by end-of-content octets.
     *
     * @param writer The writer to write the value to.
     */
    public final void writeBer(Asn1Writer writer)
    {
        // The explicit tag wraps the contents. For an indefinite value contentLength is -1, so the
        // wrapper is written as indefinite too.
        if (type.isExplicit())
        {
            writer.writeInteger(type.getExplicitTag(), contentLength);
                
            writeContents(writer);
                
            writer.endConstructed2();
        }
        else
        {
            writeContents(writer);
        }
    }

    /**
     * Returns true if this value is valid as defined by the ASN1 type defined for this value,
     * false otherwise.
     */
    public boolean isValid()
    {
        // Defaults to true; subclasses with constraints on their type override it.
        return true;
    }

    /**
     * Returns the type associated with this value. A value is guaranteed to always have a type
     * defined, otherwise it would not have an encoding.
     */
    public final TaggedType getType()
    {
        return type;
    }

    /**
     * Returns the element of this SEQUENCE or SET value at the specified index.
     * It is an error to call this method on a value that is not a SEQUENCE or SET.
     * 
     * @param index The index of the contained value to retrieve.
     */
    public Asn1Value getSequenceElement(int index)
    {
        throw new TlsRuntimeException(SEQUENCE_ERROR_MESSAGE);
    }

    /**
     * Writes the BER representation of this value to the specified writer. It always writes
     * the value as indefinite length.
     *
     * @param writer The writer to write the value to.
     */
    public final void writeBerIndefinite(Asn1Writer writer)
    {
        // The explicit wrapper is always indefinite here, whatever contentLength is.
        if (type.isExplicit())
        {
            writer.writeInteger(type.getExplicitTag(), -1);
               
            writeBerContents(writer);
               
            writer.endConstructed2();
        }
        else
        {
            writeBerContents(writer);
        }
    }

    /**
     * Returns the size of this value.
     * It only makes sense to call this method on a value that is of a container type.
     */
    public int getSize()
    {
        throw new TlsRuntimeException(CONTAINER_ERROR_MESSAGE);
    }

    /**
     * Returns a new value which adds an explicit tag with the specified number to this value.
     */
    public final Asn1Value getTagged(int explicitTag)
    {
        // Keeps the implicit tag. Each subclass's withType decides whether the new type is
        // accepted.
        return withType(type.withExplicitTag(explicitTag));
    }

    /**
     * Writes the DER representation of this value to the specified writer.
     *
     * @param writer The writer to write the value to.
     * @throws TlsRuntimeException if the value is not definite-length.
     */
    public final void writeDer(Asn1Writer writer)
    {
        // DER needs a known length, so indefinite values are rejected before anything is written.
        if (!isDefiniteLength())
        {
            throw new TlsRuntimeException("Cannot DER encode value.");
        }

        if (type.isExplicit())
        {
            writer.writeInteger(type.getExplicitTag(), contentLength);
            
            writeDerContents(writer);
            
            writer.endConstructed2();
        }
        else
        {
            writeDerContents(writer);
        }        
    }

    /**
     * Returns a new value which replaces the implicit tag on the
     * type of this value with the specified number.
     */
    public Asn1Value getUniversal(int implicitTag)
    {
        return withType(type.withImplicitTag(implicitTag));
    }

    abstract void writeContents(Asn1Writer writer);

    /**
     * Returns whether this value was constructed with a known length,
     * or whether it is indefinite length.
     */
    public final boolean isDefiniteLength()
    {
        return length != -1;
    }

    /**
     * Returns the total length of this value's encoding, including an explicit tag if present.
     * For an indefinite length value it returns -1.
     */
    public final long getTotalLength()
    {
        return totalLength;
    }

    /**
     * By default the BER contents equal the DER contents. Subclasses whose BER form differs
     * override this.
     */
    void writeBerContents(Asn1Writer writer)
    {
        writeDerContents(writer);
    }

    /**
     * Subclasses must define equality and hashCode together.
     */
    @Override
    public abstract boolean equals(Object object);

    /**
     * Human-readable text version of value. General case returns toString().
     * @return Human readable string
     */
    public String toText()
    {
        return toString();
    }

    abstract void writeDerContents(Asn1Writer writer);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
