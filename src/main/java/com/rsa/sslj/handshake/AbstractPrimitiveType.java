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
		// Primitive types accept only primitive encodings, and a constructed encoding is an error.
		if (decoder.isConstructed()) {
			throw new TlsRuntimeException("Decoded unexpected constructed flag");
		}

		// The raw content goes to the subclass, which validates and wraps it.
		return fromPrimitiveBytes(decoder.readContent());
	}

}
