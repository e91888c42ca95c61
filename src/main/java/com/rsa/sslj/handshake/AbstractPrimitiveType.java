package com.rsa.sslj.handshake;

import java.io.IOException;

/**
 * Base type for primitive (non-constructed) values.
 */
abstract class AbstractPrimitiveType extends TaggedType {

	/**
	 * Constructor.
	 * 
	 * @param explicitTag
	 *        value of explicit tag
	 * @param implicitTag
	 *        value of implicit tag
	 * @param classTag
	 *        The class tag assigned to the type of the value
	 * @param id
	 *        type identifier string
	 */
	AbstractPrimitiveType(final int explicitTag, final int implicitTag, final int classTag, final String id) {
		super(explicitTag, implicitTag, classTag, id);
	}

	/**
	 * Decode a primitive value from the reader; constructed encodings are rejected.
	 * 
	 * @param decoder
	 *        decoder to retrieve data from
	 * @return an Asn1Value read from the decoder
	 * @throws IOException
	 *         if a problem occurs reading from the decoder
	 */
	@Override
	Asn1Value decodeContent(final Asn1Reader decoder) throws IOException {
		// Primitive types accept only primitive encodings, and a constructed encoding is an error
		// unless the type gathers segments (newContentBuffer).
		if (decoder.isConstructed()) {
			final ContentBuffer buffer = newContentBuffer(decoder);
			if (buffer == null) {
				throw new TlsRuntimeException("Decoded unexpected constructed flag");
			}
			decodeImplicitContent(decoder.getIdentifier(), buffer, decoder);
			return fromPrimitiveBytes(buffer.toByteArray());
		}

		// The raw content goes to the subclass, which validates and wraps it.
		return fromPrimitiveBytes(decoder.readContent());
	}


	/**
	 * A type that accepts the constructed (segmented) BER form returns a buffer to gather the
	 * segments in; null rejects that form.
	 */
	ContentBuffer newContentBuffer(final Asn1Reader reader) {
		return null;
	}

	/**
	 * Gathers the content of one encoding, and of the segments of a constructed one, into buffer.
	 */
	void decodeImplicitContent(final int id, final ContentBuffer buffer, final Asn1Reader reader) throws IOException {
		throw new TlsRuntimeException("Decoded unexpected constructed flag");
	}
}
