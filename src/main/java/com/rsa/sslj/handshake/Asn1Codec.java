package com.rsa.sslj.handshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tag identifiers (class and number in one int) and DER encoding / BER decoding of values by
 * type or by the name of a type registered in SchemaRegistry.
 */
final class Asn1Codec {
    private static final int CLASS_SHIFT = 30;
    private static final int NUMBER_MASK = (1 << CLASS_SHIFT) - 1;

    private Asn1Codec() {
    }

    /** Class 0 universal, 1 application, 2 context-specific, 3 private. */
    static int identifier(int tagClass, int tagNumber) {
        return (tagClass << CLASS_SHIFT) | tagNumber;
    }

    static int tagClass(int identifier) {
        return identifier >>> CLASS_SHIFT;
    }

    static int tagNumber(int identifier) {
        return identifier & NUMBER_MASK;
    }

    static String tagName(int identifier) {
        return Asn1Tags.describeTag(identifier);
    }

    /** The context-specific tag [n]. */
    static int contextTag(int n) {
        return identifier(2, n);
    }

    static Asn1Value decode(String typeName, byte[] data, int offset) {
        return decodeAs(SchemaRegistry.lookup(typeName), data, offset);
    }

    static Asn1Value decodeAs(TaggedType type, byte[] data, int offset) {
        return decodeNext(type, ByteBuffer.wrap(data, offset, data.length - offset));
    }

    /** Decodes the value at the buffer's position as the given type. */
    static Asn1Value decodeNext(TaggedType type, ByteBuffer buffer) {
        try {
            Asn1Reader reader = Asn1Reader.of(buffer);
            if (!reader.next()) {
                throw new Asn1Exception("No value to decode.");
            }
            return type.decode(reader);
        } catch (IOException e) {
            throw new TlsRuntimeException(e);
        }
    }

    /** Moves the buffer past the tag and length of the value there, into its content. */
    static void readHeader(ByteBuffer buffer) {
        int first = buffer.get() & 0xFF;
        if ((first & 0x1F) == 0x1F) {
            while ((buffer.get() & 0x80) != 0) {
                // long-form tag number
            }
        }
        int length = buffer.get() & 0xFF;
        if (length > 0x80) {
            buffer.position(buffer.position() + (length & 0x7F));
        }
    }

    /** Builds a value of the named type from Java values (see each type's coerce). */
    static Asn1Value build(String typeName, Object value) {
        return SchemaRegistry.lookup(typeName).coerce(value);
    }

    static byte[] encode(Asn1Value value) {
        DerWriter writer = new DerWriter();
        value.writeDer(writer);
        return writer.out.toByteArray();
    }

    /** Writes headers and contents into a byte array. */
    private static final class DerWriter implements Asn1Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Deque<Long> open = new ArrayDeque<Long>();
        private final byte[] header = new byte[Asn1Length.HEADER_MAX];

        private void header(boolean constructed, int tag, long length) {
            out.write(header, 0, Asn1Length.encodeHeader(constructed, tag, length, header));
        }

        @Override
        public void writeInteger(int tag, long length) {
            header(true, tag, length);
            open.push(length);
        }

        @Override
        public void writeBuffer(int tag, ByteBuffer buffer) {
            byte[] data = ByteUtils.toArray(buffer.duplicate());
            writeBytes(tag, data, 0, data.length);
        }

        @Override
        public void writeBytes(int tag, byte[] data, int offset, int length) {
            header(false, tag, length);
            out.write(data, offset, length);
        }

        @Override
        public void writeRaw(byte[] data, int offset, int length) {
            out.write(data, offset, length);
        }

        @Override
        public void endConstructed2() {
            if (open.pop() == Asn1Reader.UNDEFINED_LENGTH) {
                out.write(0);
                out.write(0);
            }
        }
    }
}
