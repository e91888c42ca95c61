/*
 * Holds the elements of a constructed value in component order, with null standing for an absent
 * element. The constructor sums the content length once, from each present element's total length,
 * and hands it to the superclass. If any present element has indefinite length, it hands over -1
 * instead. Both write paths call writer.writeInteger with the implicit tag and that length, write
 * each present element in BER or DER, then call endConstructed2. Null slots therefore add no bytes
 * and were never counted in the length.
 */
package com.rsa.sslj.handshake;

import java.util.Arrays;

/**
 * Value of a SEQUENCE, SET, SEQUENCE OF or SET OF: its elements in order; an absent OPTIONAL
 * component is a null element.
 */
final class SequenceValue extends Asn1Value {
    private final Asn1Value[] elements;

    SequenceValue(TaggedType type, Asn1Value[] elements) {
        super(type, contentLength(elements), true);
        this.elements = elements;
    }

    /**
     * Stops at the first indefinite-length element and returns -1 at once. Example: present
     * elements of total length 3 and 5 plus one null give 8. If the second element were
     * indefinite, the result would be -1 whatever came before it.
     */
    private static long contentLength(Asn1Value[] elements) {
        long length = 0;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null) {
                if (!elements[i].isDefiniteLength()) {
                    return -1;
                }
                length += elements[i].getTotalLength();
            }
        }
        return length;
    }

    @Override
    public Asn1Value getElement(int index) {
        return elements[index];
    }

    @Override
    public int getSize() {
        return elements.length;
    }

    /** The element whose outermost tag is the given one (context tags of OPTIONAL fields). */
    @Override
    public Asn1Value getSequenceElement(int tag) {
        for (int i = 0; i < elements.length; i++) {
            // Matches on the effective tag, so a context-tagged OPTIONAL element is found by the
            // tag it carries. Null slots are skipped, and the first match wins.
            if (elements[i] != null && elements[i].getType().getEffectiveTag() == tag) {
                return elements[i];
            }
        }
        return null;
    }

    @Override
    public Asn1Value getNamedElement(String name) {
        // The component index from the type picks the slot directly, so an absent OPTIONAL
        // component comes back as null.
        return elements[type.getComponent(name)];
    }

    @Override
    Asn1Value withType(TaggedType type) {
        // The new value holds the same elements array; only the type changes.
        return new SequenceValue(type, elements);
    }

    @Override
    void writeContents(Asn1Writer writer) {
        writer.writeInteger(type.getImplicitTag(), length);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null) {
                elements[i].writeBer(writer);
            }
        }
        writer.endConstructed2();
    }

    @Override
    void writeDerContents(Asn1Writer writer) {
        writer.writeInteger(type.getImplicitTag(), length);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null) {
                elements[i].writeDer(writer);
            }
        }
        writer.endConstructed2();
    }

    @Override
    public boolean equals(Object object) {
        // Equality and hash look only at the elements, so two values of different types with equal
        // elements compare equal.
        return object instanceof SequenceValue && Arrays.equals(elements, ((SequenceValue) object).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }
}
