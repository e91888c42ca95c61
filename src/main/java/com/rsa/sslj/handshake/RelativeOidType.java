/*
 * Describes the RELATIVE-OID type (class tag 13) and builds RelativeOid values of it. INSTANCE has
 * no explicit tag (-1) and implicit tag 13, and copyWith makes retagged copies. The inherited
 * decoder reaches fromPrimitiveBytes only for primitive encodings, because it rejects the
 * constructed form for this type. coerce accepts dotted strings, int arrays and long arrays.
 */
package com.rsa.sslj.handshake;

/**
 * Universal type id for type RELATIVE-OID
 */
public final class RelativeOidType extends AbstractPrimitiveType {

	/**
	 * Singleton instance.
	 */
	public static final RelativeOidType INSTANCE = new RelativeOidType();

	private RelativeOidType(final int explicitTag, final int implicitTag, final String id) {
		super(explicitTag, implicitTag, 13, id);
	}

	/**
	 * Default constructor.
	 */
	private RelativeOidType() {
		this(-1, 13, null);
	}

	@Override
	TaggedType copyWith(final int explicitTag, final int implicitTag, final String id) {
		return new RelativeOidType(explicitTag, implicitTag, id);
	}

	@Override
	Asn1Value coerce(final Object value) {
		// Null fails here rather than reaching the superclass coercion.
		if (value == null) {
			throw new IllegalArgumentException("The content parameter is null.");
		}

		if (value instanceof String) {
			return new RelativeOid(this, (String) value);
		} else if (value instanceof int[]) {
			return new RelativeOid(this, (int[]) value);
		} else if (value instanceof long[]) {
			return new RelativeOid(this, (long[]) value);
		}

		return super.coerce(value);
	}

	@Override
	Asn1Value fromPrimitiveBytes(final byte[] content) {

		if (content == null) {
			throw new IllegalArgumentException("content parameter is null.");
		}
		
		final int contentLength = content.length;

		if (contentLength < 1) {
			 throw new TlsRuntimeException("Empty content for Relative-OID.");
		}
		
		// Leading 0x80 octets of each sub-identifier are dropped, so 0x80 0x05 becomes 0x05, which
		// is value 5. Content that ends on a continuation octet throws.
		final byte[] compactContent = RelativeOid.compactContent(content, 0, contentLength);

		return new RelativeOid(this, compactContent);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append(super.toString());
		sb.append("RELATIVE-OID");

		return sb.toString();
	}
}
