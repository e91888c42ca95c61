/*
 * Decodes and coerces a value by picking one alternative from a fixed list of components. chosen
 * finds the first component whose type accepts a tag. matchesTag, decodeContent and coerce all go
 * through chosen, so the order of components decides ties between alternatives. A CHOICE given its
 * own tag compares only that tag.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;

/**
 * CHOICE of named components: it has no tag of its own, a value is the chosen component's value.
 */
final class ChoiceType extends TaggedType {
    private final Component[] components;

    ChoiceType(Component[] components) {
        this(-1, -1, null, components);
    }

    private ChoiceType(int explicitTag, int implicitTag, String label, Component[] components) {
        super(explicitTag, implicitTag, -1, label);
        this.components = components;
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String label) {
        return new ChoiceType(explicitTag, implicitTag, label, components);
    }

    private Component chosen(int tag) {
        for (int i = 0; i < components.length; i++) {
            // The first match wins, so when two alternatives accept the same tag the later one is
            // never chosen.
            if (components[i].type.matchesTag(tag)) {
                return components[i];
            }
        }
        return null;
    }

    @Override
    boolean matchesTag(int tag) {
        // An effective tag of -1 means the CHOICE is untagged, so any alternative's tag is
        // accepted. Otherwise only the CHOICE's own tag counts.
        return getEffectiveTag() != -1 ? tag == getEffectiveTag() : chosen(tag) != null;
    }

    @Override
    Asn1Value decodeImplicit(Asn1Reader reader) throws IOException {
        // Decoding goes straight to picking an alternative by the element's identifier.
        return decodeContent(reader);
    }

    @Override
    Asn1Value decodeContent(Asn1Reader reader) throws IOException {
        Component component = chosen(reader.getIdentifier());
        if (component == null) {
            throw new Asn1Exception("No alternative of " + this + " has tag " + Asn1Tags.describeTag(reader.getIdentifier()));
        }
        // The chosen alternative decodes the element, so the result carries that component's type.
        return component.type.decode(reader);
    }

    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof Asn1Value) {
            // Only an Asn1Value can be placed, and it is matched by its type's effective tag.
            // Plain Java objects and unmatched values throw.
            Component component = chosen(((Asn1Value) value).getType().getEffectiveTag());
            if (component != null) {
                return component.type.coerce(value);
            }
        }
        throw new Asn1Exception("No alternative of " + this + " fits " + value);
    }

    @Override
    public String toString() {
        return super.toString() + "CHOICE";
    }
}
