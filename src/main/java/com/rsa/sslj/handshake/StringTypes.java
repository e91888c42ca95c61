/*
 * Defines one shared instance per universal text-like type, each pairing a universal tag, a
 * display name and the charset that turns content bytes into text and back. Tagged variants come
 * from copyWith, which keeps the universal tag, name and charset but takes new explicit and
 * implicit tags and an id. Decoded content bytes go through fromPrimitiveBytes into a StringValue
 * read in that charset. coerce wraps a Java String the same way and leaves any other object to the
 * superclass.
 */
package com.rsa.sslj.handshake;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The universal character string types, NULL and GeneralizedTime: primitive types whose content
 * is text in one charset.
 */
final class StringTypes extends AbstractPrimitiveType {
    /**
     * Shared by the types whose content is read as 7-bit ASCII. StringValue also uses it as the
     * fallback charset when the new type is not a StringTypes.
     */
    static final Charset ASCII = StandardCharsets.US_ASCII;

    static final StringTypes UTF8_STRING = new StringTypes(12, "UTF8String", StandardCharsets.UTF_8);
    static final StringTypes NUMERIC_STRING = new StringTypes(18, "NumericString", ASCII);
    static final StringTypes PRINTABLE_STRING = new StringTypes(19, "PrintableString", ASCII);
    static final StringTypes TELETEX_STRING = new StringTypes(20, "TeletexString", StandardCharsets.ISO_8859_1);
    static final StringTypes VIDEOTEX_STRING = new StringTypes(21, "VideotexString", StandardCharsets.ISO_8859_1);
    static final StringTypes IA5_STRING = new StringTypes(22, "IA5String", ASCII);
    static final StringTypes GRAPHIC_STRING = new StringTypes(25, "GraphicString", StandardCharsets.ISO_8859_1);
    static final StringTypes VISIBLE_STRING = new StringTypes(26, "VisibleString", ASCII);
    static final StringTypes GENERAL_STRING = new StringTypes(27, "GeneralString", StandardCharsets.ISO_8859_1);
    /**
     * StandardCharsets has no UTF-32 constant, so this one is looked up by name while the class
     * initialises. A runtime without it would fail that initialisation.
     */
    static final StringTypes UNIVERSAL_STRING = new StringTypes(28, "UniversalString", Charset.forName("UTF-32BE"));
    static final StringTypes BMP_STRING = new StringTypes(30, "BMPString", StandardCharsets.UTF_16BE);
    static final StringTypes NULL = new StringTypes(5, "NULL", ASCII);
    static final StringTypes GENERALIZED_TIME = new StringTypes(24, "GeneralizedTime", ASCII);

    final Charset charset;
    private final String typeName;

    private StringTypes(int universalTag, String typeName, Charset charset) {
        // Untagged form: explicit tag -1, implicit tag equal to the universal tag, and no id.
        this(-1, universalTag, universalTag, null, typeName, charset);
    }

    private StringTypes(int explicitTag, int implicitTag, int universalTag, String id, String typeName, Charset charset) {
        super(explicitTag, implicitTag, universalTag, id);
        this.typeName = typeName;
        this.charset = charset;
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String id) {
        // Passes getUniversalTag() rather than the new implicit tag. An implicitly tagged copy
        // therefore keeps its universal tag, name and charset.
        return new StringTypes(explicitTag, implicitTag, getUniversalTag(), id, typeName, charset);
    }

    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof String) {
            return new StringValue(this, (String) value);
        }
        return super.coerce(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content) {
        return new StringValue(this, charset, content);
    }

    @Override
    public String toString() {
        return super.toString() + typeName;
    }
}
