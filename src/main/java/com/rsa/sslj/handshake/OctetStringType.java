package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Universal type id for type OCTET STRING
 */
public final class OctetStringType extends AbstractPrimitiveType {

	/**
	 * Singleton instance.
	 */
	public static final OctetStringType INSTANCE = new OctetStringType();

	/**
	 * Constructor.
	 * 
	 * @param explicitTag
	 *        value of explicit tag
	 * @param implicitTag
	 *        value of implicit tag
	 * @param id
	 *        type identifier string
	 */
	private OctetStringType(final int explicitTag, final int implicitTag, final String id) {
		// Class tag 4 is fixed for all copies.
		super(explicitTag, implicitTag, 4, id);
	}

	/**
	 * Default constructor.
	 */
	private OctetStringType() {
		this(-1, 4, null);
	}

	/**
	 * Factory method to create a new type object that has adjusted explicit and implicit tags.
	 * 
	 * @param explicitTag
	 *   an explicit tag to adjust the type to
	 * @param implicitTag
	 *   an implicit tag to adjust the type to
	 * @param id
	 *   the ID to associate with the return type
	 * @return
	 *   a new type object that has the provided tags and ID
	 */
	@Override
	TaggedType copyWith(final int explicitTag, final int implicitTag, final String id) {
		return new OctetStringType(explicitTag, implicitTag, id);
	}

	/**
	 * Performs argument type conversion.
	 */
	@Override
	Asn1Value coerce(final Object content) {
		// Unlike the OBJECT IDENTIFIER type, this type rejects null here instead of passing it to
		// the superclass.
		if (content == null) {
			throw new IllegalArgumentException("The content parameter is null.");
		}

		if (content instanceof ByteBuffer) {
			// ByteBuffer content is converted into an array. A byte[] is stored by reference, so
			// later edits to that array change the value.
			return new OctetString(this, ByteUtils.toArray((ByteBuffer) content));
		} else if (content instanceof byte[]) {
			return new OctetString(this, (byte[]) content);
		}

		return super.coerce(content);
	}

	@Override
	Asn1Value fromPrimitiveBytes(final byte[] content) {
		// Empty content is allowed here, unlike the identifier types.
		if (content == null) {
			throw new IllegalArgumentException("The content parameter is null.");
		}

		return new OctetString(this, content);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append(super.toString());
		sb.append("OCTET STRING");

		return sb.toString();
	}
}
