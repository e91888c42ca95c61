/*
 * Decodes and coerces homogeneous collections, where every element goes through the one
 * elementType. The universal tag is a constructor argument, so SET OF shares this code. copyWith
 * keeps that tag when retagging, and toString reads it to name the type. Both decodeContent and
 * coerce produce a SequenceValue holding the element values in order.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Universal type SEQUENCE OF (tag 16) one element type; SetOfType is the same with tag 17.
 */
class SequenceOfType extends TaggedType {
    final TaggedType elementType;

    SequenceOfType(TaggedType elementType) {
        this(-1, 16, 16, null, elementType);
    }

    SequenceOfType(int explicitTag, int implicitTag, int universalTag, String label, TaggedType elementType) {
        super(explicitTag, implicitTag, universalTag, label);
        this.elementType = elementType;
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String label) {
        return new SequenceOfType(explicitTag, implicitTag, getUniversalTag(), label, elementType);
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    @Override
    Asn1Value decodeContent(Asn1Reader reader) throws IOException {
        // A primitive encoding under this tag is rejected before any element is read.
        if (!reader.isConstructed()) {
            throw new Asn1Exception("Expecting constructed type but was primitive.");
        }
        List elements = new ArrayList();
        // Each child the reader steps onto is decoded with the element type. No children give an
        // empty array.
        while (reader.next()) {
            elements.add(elementType.decode(reader));
        }
        return new SequenceValue(this, (Asn1Value[]) elements.toArray(new Asn1Value[elements.size()]));
    }

    @Override
    Asn1Value coerce(Object value) {
        // Each array entry is coerced by the element type, in order. Other inputs go to the
        // superclass.
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            Asn1Value[] elements = new Asn1Value[values.length];
            for (int i = 0; i < values.length; i++) {
                elements[i] = elementType.coerce(values[i]);
            }
            return new SequenceValue(this, elements);
        }
        return super.coerce(value);
    }

    @Override
    public String toString() {
        return super.toString() + (getUniversalTag() == 17 ? "SET OF " : "SEQUENCE OF ") + elementType;
    }
}
