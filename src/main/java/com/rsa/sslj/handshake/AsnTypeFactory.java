/*
 * Maps ASN.1 constructor keywords to the type objects that model them. createType handles the
 * keywords that take a list of components, and createOfType handles the two that take a single
 * element type. Both return null for any other name, so the caller decides how to report it.
 */
package com.rsa.sslj.handshake;

final class AsnTypeFactory {

    private static final String SEQUENCE_TAG = "SEQUENCE";
    private static final String SET_TAG = "SET";
    private static final String CHOICE_TAG = "CHOICE";
    private static final String SEQUENCE_OF_TAG = "SEQUENCE OF";
    private static final String SET_OF_TAG = "SET OF";

    /**
     * Names must match exactly, including case and the single space, so "sequence of" or "SEQUENCE
     * OF" yields null.
     */
    static TaggedType createOfType(String name, TaggedType containedType) {
        if (SEQUENCE_OF_TAG.equals(name)) {
            return new SequenceOfType(containedType);
        }

        if (SET_OF_TAG.equals(name)) {
            return new SetOfType(containedType);
        }

        return null;
    }

    /**
     * Returns null for unknown names. CHOICE builds a ChoiceType.
     */
    static TaggedType createType(String name, Component[] components) {
        if (SEQUENCE_TAG.equals(name)) {
            return new SequenceType(components);
        }

        if (SET_TAG.equals(name)) {
            return new SetType(components);
        }

        if (CHOICE_TAG.equals(name)) {
            return new ChoiceType(components);
        }

        return null;
    }

    /**
     * Lists only the keywords createType accepts, not the OF forms, and builds a fresh array on
     * each call.
     */
    static String[] typeNames() {
        return new String[]{SEQUENCE_TAG, SET_TAG, CHOICE_TAG};
    }
}
