package com.rsa.sslj.handshake;

/**
 * Text and class of tag identifiers (see Asn1Codec.identifier).
 */
final class Asn1Tags {
    private static final String[] CLASS_NAMES = { "UNIVERSAL ", "APPLICATION ", "", "PRIVATE " };

    private Asn1Tags() {
    }

    static int getTagClass(int identifier) {
        return Asn1Codec.tagClass(identifier);
    }

    /** "[UNIVERSAL 4]", "[3]" (context class), "[APPLICATION 1]". */
    static String describeTag(int identifier) {
        return "[" + CLASS_NAMES[Asn1Codec.tagClass(identifier)] + Asn1Codec.tagNumber(identifier) + "]";
    }
}
