package com.rsa.sslj.handshake;

/**
 * Universal type id for type OBJECT IDENTIFIER.
 */
public final class ObjectIdentifierType extends AbstractPrimitiveType {
	/**
	 * Singleton instance.
	 */
	public static final ObjectIdentifierType INSTANCE = new ObjectIdentifierType();

	/**
	 * Class tag 6 is fixed. Only the explicit tag, implicit tag and id vary between copies.
	 */
	private ObjectIdentifierType(final int explicitTag, final int implicitTag, final String id) {
		super(explicitTag, implicitTag, 6, id);
	}

	/**
	 * Default constructor.
	 */
	private ObjectIdentifierType() {
		// The singleton uses explicit tag -1 and implicit tag 6, which equals its class tag.
		this(-1, 6, null);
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
		return new ObjectIdentifierType(explicitTag, implicitTag, id);
	}

	/**
	 * Performs argument type conversion.
	 */
	@Override
	Asn1Value coerce(final Object value) {
		// A null value is not rejected here. It is passed on to the superclass, as are types other
		// than String, int[] and long[].
		if (value != null) {
			if (value instanceof String) {
				return new ObjectIdentifier(this, (String) value);
			} else if (value instanceof int[]) {
				return new ObjectIdentifier(this, (int[]) value);
			} else if (value instanceof long[]) {
				return new ObjectIdentifier(this, (long[]) value);
			}
		}

		return super.coerce(value);
	}

	/**
	 * Decode content data to create a primitive value.
	 */
	@Override
	Asn1Value fromPrimitiveBytes(final byte[] content) {
		  
		if (content == null) {
			throw new IllegalArgumentException("content parameter is null.");
		}
		
		final int contentLength = content.length;
		
		// Zero-length content is rejected before compaction.
		if (contentLength <= 0) {
			throw new TlsRuntimeException("Empty content for Object Identifier.");
		}
		
		// Compaction strips redundant leading 0x80 octets, so equal identifiers end up with
		// identical bytes, which equals and hashCode compare. For example, 0x80 0x2A becomes 0x2A.
		final byte[] compactContent = RelativeOid.compactContent(content, 0, contentLength); 
		
		return new ObjectIdentifier(this, compactContent);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append(super.toString());
		sb.append("OBJECT IDENTIFIER");

		return sb.toString();
	}
}
