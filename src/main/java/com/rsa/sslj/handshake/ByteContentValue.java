package com.rsa.sslj.handshake;

import java.util.Arrays;

/**
 * Value whose content is held as a byte array.
 */
abstract class ByteContentValue extends Asn1Value {

	final byte[] content;

	/**
	 * Constructor
	 * 
	 * @param type
	 *        the type of value this is
	 * @param content
	 *        array of bytes of the value
	 */
	ByteContentValue(final TaggedType type, final byte[] content) {
		// A null content throws at content.length. The array is kept by reference, not copied.
		super(type, content.length, true);
		this.content = content;
	}

	/**
	 * Write the content bytes to the encoder; by default the DER form is written.
	 * 
	 * @param writer
	 *        the Asn1Writer instance to write this object's content to
	 */
	@Override
	void writeContents(final Asn1Writer writer) {
		writeDerContents(writer);
	}

	@Override
	public boolean equals(final Object object) {
		// Accepts any ByteContentValue subclass. Subclasses narrow this to their own type.
		if (object == null || !(object instanceof ByteContentValue)) {
			return false;
		}
		final ByteContentValue other = (ByteContentValue) object;

		return (Arrays.equals(this.content, other.content));
	}

	@Override
	void writeDerContents(final Asn1Writer encoder) {
		encoder.writeBytes(this.type.getImplicitTag(), this.content, 0, this.content.length);
	}

	/**
	 * @return the hash code of the underlying content of this value.
	 */
	@Override
	public int hashCode() {
		// Uses the same bytes as equals, so equal values hash alike.
		return ByteUtils.hashBytes(this.content);
	}
}
