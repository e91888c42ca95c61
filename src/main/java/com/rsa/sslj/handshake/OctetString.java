package com.rsa.sslj.handshake;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * OCTET STRING primitive value type.
 */

public final class OctetString extends ByteContentValue {

	/**
	 * @param type
	 *   the type of the value
	 * @param contentBytes
	 *   content bytes of the value type
	 */
	public OctetString(final OctetStringType type, final byte[] contentBytes) {
		super(type, contentBytes);
	}

	/**
	 * Constructor.
	 * 
	 * @param type
	 *   the type of the new object
	 * @param content
	 *   the source of the byte array
	 * @param offset
	 *   position where the byte array begins
	 * @param length
	 *   length of the substring
	 */
	public OctetString(final OctetStringType type, final byte[] content, final int offset, final int length) {
		this(type, ByteUtils.copyOfRange(content, offset, length));
	}

	/**
	 * Constructor.
	 * 
	 * @param content
	 *   byte array containing the value's content
	 */
	public OctetString(final byte[] content) {
		this(OctetStringType.INSTANCE, content);
	}

	/**
	 * Streams content through a wrapped tagged byte array value so as not
	 * to produce and keep intermediate raw byte content data.
	 * 
	 * @param encoder
	 *        The Asn1Writer instance to write encoded data to
	 * @throws IOException
	 *         If an IOException occurs writing to writer
	 */
	private void writeStreamed(final Asn1Writer encoder) throws IOException {
		// The outer tag is this type's implicit tag, and the inner chunk is tagged 4, the OCTET
		// STRING type id.
		TlvOutputStream out = new TlvOutputStream(this.type.getImplicitTag(), 4, encoder);
		out.write(this.content);
		// The whole content goes out as a single chunk. Closing writes the end of the
		// indefinite-length value.
		out.close();
	}

	@Override
	Asn1Value withType(final TaggedType newType) {
		// The copy shares this value's content array.
		return new OctetString((OctetStringType) newType, this.content);
	}

	@Override
	void writeContents(final Asn1Writer encoder) {
		// encode depending if we are writing BER or DER
		if (isDefiniteLength()) {
			// A definite length selects the plain DER form; otherwise the chunked BER form is
			// written.
			writeDerContents(encoder);
		} else {
			writeBerContents(encoder);
		}
	}

	@Override
	void writeBerContents(final Asn1Writer encoder) {
		try {
			// stream through the encoder to generate BER
			writeStreamed(encoder);
		} catch (IOException e) {
			// An IOException from the stream is rethrown unchecked because writeBerContents
			// declares no checked exception.
			throw new TlsRuntimeException(e);
		}
	}

	@Override
	public boolean equals(final Object object) {
		// Only OctetString instances compare equal. The identity check is only a shortcut.
		if (object == null || !(object instanceof OctetString)) {
			return false;
		} else if (object == this) {
			return true;
		}

		final OctetString other = (OctetString) object;

		return (Arrays.equals(this.content, other.content));
	}

	@Override
	void writeDerContents(final Asn1Writer encoder) {
		encoder.writeBytes(this.type.getImplicitTag(), this.content, 0, this.content.length);
	}

	/**
	 * Retrieve a copy of this value's content as a byte array.
	 *
	 * @return a copy of this value's content that can be edited arbitrarily
	 */
	public byte[] getContent() {
		return this.content.clone();
	}

	/**
	 * Retrieve the byte array used to store the raw value of this content. This array is the actual byte array the
	 * content of this value is stored in and MUST NOT be edited or the state of this value will become invalid.
	 *
	 * @return the byte array which contains the raw content of this value
	 */
	public byte[] getRawContent() {
		// Returns the backing array, so edits to it change this value, its equality and its hash
		// code.
		return this.content;
	}

	/**
	 * Retrieve a new ByteBuffer wrapping this value's content.
	 * <p>
	 * Writing to the ByteBuffer will directly write to the content of the octet string.
	 * </p>
	 *
	 * @return a ByteBuffer instance wrapping this value's content
	 */
	public ByteBuffer getContentBuffer() {
		// The buffer wraps the same backing array, so writes through it alter the value.
		return ByteBuffer.wrap(this.content);
	}

	@Override
	public String toString() {
		return ByteUtils.toHexAbbreviated(getContent());
	}
}
