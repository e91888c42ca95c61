/*
 * Holds an ordered list of named components, and decodeContent, coerce and the component accessors
 * all index into that same array. A SequenceValue's slot i belongs to components[i], and a null
 * slot marks a left-out OPTIONAL component. The universal tag is a constructor argument so SET
 * reuses this code, and copyWith keeps it.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;

/**
 * Universal type SEQUENCE (tag 16) of named components; SetType is the same with tag 17.
 */
class SequenceType extends TaggedType {
    final Component[] components;

    SequenceType(Component[] components) {
        this(-1, 16, 16, null, components);
    }

    SequenceType(int explicitTag, int implicitTag, int universalTag, String label, Component[] components) {
        super(explicitTag, implicitTag, universalTag, label);
        this.components = components;
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String label) {
        return new SequenceType(explicitTag, implicitTag, getUniversalTag(), label, components);
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    /** The components in order: an OPTIONAL one is skipped when the next element's tag is not its. */
    @Override
    Asn1Value decodeContent(Asn1Reader reader) throws IOException {
        if (!reader.isConstructed()) {
            throw new Asn1Exception("Expecting constructed type but was primitive.");
        }
        Asn1Value[] elements = new Asn1Value[components.length];
        // more tells whether the reader is on an unconsumed child, and it is checked before each
        // component looks at the identifier.
        boolean more = reader.next();
        for (int i = 0; i < components.length; i++) {
            // Children are matched against components greedily, in order. For components a, b
            // OPTIONAL, c and children tagged like a and c, a takes the first child, b does not
            // match c's tag and stays null, and c takes the second. If b and c share a tag, b
            // takes that child and c is then missing.
            if (more && components[i].type.matchesTag(reader.getIdentifier())) {
                elements[i] = components[i].type.decode(reader);
                more = reader.next();
            } else if (!components[i].optional) {
                throw new Asn1Exception("Missing component: " + components[i].name);
            }
        }
        // Children left after the last component make the whole value fail.
        if (more) {
            throw new Asn1Exception("Unexpected element in " + this);
        }
        return new SequenceValue(this, elements);
    }

    /** An Object[] gives one value per component, in order; null leaves an OPTIONAL one out. */
    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            // The array must have exactly one entry per component, even for OPTIONAL ones left as
            // null.
            if (values.length != components.length) {
                throw new Asn1Exception("Expected " + components.length + " values for " + this);
            }
            Asn1Value[] elements = new Asn1Value[components.length];
            for (int i = 0; i < components.length; i++) {
                if (values[i] != null) {
                    elements[i] = components[i].type.coerce(values[i]);
                } else if (!components[i].optional) {
                    throw new Asn1Exception("Missing component: " + components[i].name);
                }
            }
            return new SequenceValue(this, elements);
        }
        return super.coerce(value);
    }

    @Override
    public int getComponent(String name) {
        for (int i = 0; i < components.length; i++) {
            // The first component with that name wins. An unknown name throws instead of returning
            // -1.
            if (components[i].name.equals(name)) {
                return i;
            }
        }
        throw new Asn1Exception("No component " + name + " in " + this);
    }

    @Override
    public int getComponentCount() {
        return components.length;
    }

    @Override
    public TaggedType getComponentType(int index) {
        return components[index].type;
    }

    @Override
    public String getComponentName(int index) {
        return components[index].name;
    }

    @Override
    public int getComponentTag(int index) {
        // This is the component type's effective tag, which decodeContent matches children
        // against.
        return components[index].type.getEffectiveTag();
    }

    @Override
    public String toString() {
        return super.toString() + (getUniversalTag() == 17 ? "SET" : "SEQUENCE");
    }
}
