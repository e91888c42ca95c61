package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Object identifier value.
 * <p>
 * This class provides the ability to interpret the identifier as a variable length array of sub-identifiers. The
 * first two sub-identifiers are encoded together in the first encoded sub-identifier. The identifier is internally
 * encoded using DER format.
 */

public final class ObjectIdentifier extends ByteContentValue {

	/**
	 * Initial {@code long[]} buffer size for parsing object identifiers. Parsing doubles the size
	 * whenever the buffer is full.
	 */
	private static final int INITIAL_SUB_IDENTIFIERS = 20;

	/**
	 * Maximum number of sub-identifiers allowed.
	 */
	private static final int MAX_SUB_IDENTIFIERS = 100;

	/**
	 * Mask used to extract the value portion of a encoded content byte.
	 */
	private static final int VALUE_MASK = 0x7F; // 0111 1111

	/**
	 * @param identifierType the type of object identifier to create
	 * @param content raw encoded identifier content
	 */
	ObjectIdentifier(final ObjectIdentifierType identifierType, final byte[] content) {
		// Stores the content as given, without validation. The type's fromPrimitiveBytes compacts
		// content before calling this.
		super(identifierType, content);
	}

	/**
	 * Create a new object identifier from the provided content.
	 *
	 * @param identifierType the type of object identifier to create
	 * @param contentBuffer
	 *   contains the object identifier content in DER encoded form
	 */
	ObjectIdentifier(final ObjectIdentifierType identifierType, final ByteBuffer contentBuffer) {
		// The buffer's bytes are taken without validation or compaction.
		this(identifierType, ByteUtils.toArray(contentBuffer));
	}

	/**
	 * Create a new object identifier by decoding the provided dot formatted string argument.
	 *
	 * @param identifierType the type of object identifier to create
	 * @param dottedString
	 *   decimal sub-identifiers separated by the dot '.' character
	 */
	public ObjectIdentifier(final ObjectIdentifierType identifierType, final String dottedString) {
		this(identifierType, RelativeOid.parseDotted(dottedString));
	}

	/**
	 * Create a new object identifier instance from int sub-identifiers.
	 *
	 * @param identifierType the type of object identifier to create
	 * @param subIdentifiers the array values used to create the object identifier
	 */
	public ObjectIdentifier(final ObjectIdentifierType identifierType, final int[] subIdentifiers) {
		this(identifierType, ByteUtils.toLongArray(subIdentifiers));
	}

	/**
	 * Constructor
	 *
	 * @param identifierType
	 *   the type of object identifier to create
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public ObjectIdentifier(final ObjectIdentifierType identifierType, final long[] subIdentifiers) {
		this(identifierType, encodeSubIdentifiers(subIdentifiers));
	}

	/**
	 * Constructor.
	 * <p>
	 * Normal type tagging is applied.
	 *
	 * @param dottedString
	 *   decimal sub-identifiers separated by the dot '.' character
	 */
	public ObjectIdentifier(final String dottedString) {
		this(ObjectIdentifierType.INSTANCE, dottedString);
	}

	/**
	 * Constructor.
	 * <p>
	 * Normal type tagging is applied.
	 *
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public ObjectIdentifier(final int[] subIdentifiers) {
		this(ByteUtils.toLongArray(subIdentifiers));
	}

	/**
	 * Constructor.
	 * <p>
	 * Normal type tagging is applied.
	 *
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public ObjectIdentifier(final long[] subIdentifiers) {
		this(ObjectIdentifierType.INSTANCE, subIdentifiers);
	}

	/**
	 * @param subIdentifiers
	 *   decoded sub-identifiers to be encoded in DER format
	 * @return
	 *   an encoded byte array suitable for use as object identifier content
	 */
	private static byte[] encodeSubIdentifiers(final long[] subIdentifiers) {
		// Rules checked before sizing: at least two values, a root of 0..2, and a second value of
		// 0..39 unless the root is 2.
		if (subIdentifiers == null) {
			throw new IllegalArgumentException("The subIdentifiers parameter is null.");
		}

		if (subIdentifiers.length < 2) {
			throw new TlsRuntimeException("Less than 2 sub-identifiers specified for object identifier: "
					+ subIdentifiers.length);
		}

		if (subIdentifiers[0] < 0 || subIdentifiers[0] > 2) {
			throw new TlsRuntimeException(
					"Root sub-identifier of object identifier is out of range (0..2): " + subIdentifiers[0]);
		}

		if (subIdentifiers[0] < 2 && (subIdentifiers[1] < 0 || subIdentifiers[1] > 39)) {
			throw new TlsRuntimeException(
					"Second sub-identifier of object identifier is out of range (0..39): " + subIdentifiers[1]);
		}

		// Computing the length first also rejects negative values through encodedLength before any
		// byte is written.
		final byte[] content = new byte[computeContentLength(subIdentifiers)];

		// The first two values share one encoded sub-identifier. For 1.2.840, 1*40+2 = 42 is
		// written as 0x2A, then 840 as 0x86 0x48.
		int offset = RelativeOid.writeSubIdentifier(content, 0, (subIdentifiers[0] * 40) + subIdentifiers[1]);

		for (int i = 2; i < subIdentifiers.length; i++) {
			offset = RelativeOid.writeSubIdentifier(content, offset, subIdentifiers[i]);
		}

		return content;
	}

	/**
	 * @param content encoded identifier content bytes
	 * @param offset content byte offset
	 * @param end index just past the last encoded byte to process
	 * @return
	 *   decoded sub-identifiers
	 */
	private static long[] decodeSubIdentifiers(final byte[] content, final int offset, final int end) {
		// The array doubles when full and is trimmed to count2 before returning.
		long[] subIdentifiers = new long[INITIAL_SUB_IDENTIFIERS];

		long encodedId = 0;
		int count2 = 0;

		for (int index = offset; (end - index) > 0;) {
			final byte octet = content[index++];

			// Each octet contributes seven value bits, and the high bit marks that more octets
			// follow.
			encodedId <<= 7;
			encodedId |= (octet & VALUE_MASK);

			// A byte with the high bit clear (a non-negative byte) ends the current
			// sub-identifier.
			if (octet >= 0) {
				if (count2 == subIdentifiers.length) {
					   long[] tmp = new long[subIdentifiers.length * 2];
					   System.arraycopy(subIdentifiers, 0, tmp, 0, count2);
					   subIdentifiers = tmp;
				}
				  
				if (count2 == 0) {
					int firstSubId;

					// Splits the combined first value. 42 gives 1 and 2, 1079 gives 2 and 999, and
					// anything 80 or above belongs to root 2.
					if (encodedId >= 80) {
						encodedId -= 80;
						firstSubId = 2;
					} else if (encodedId >= 40) {
						encodedId -= 40;
						firstSubId = 1;
					} else {
						firstSubId = 0;
					}

					subIdentifiers[count2++] = firstSubId;
				}

				subIdentifiers[count2++] = encodedId;
				  
				// The combined first value counts as two, so at most 100 decoded values are
				// accepted.
				if (count2 > MAX_SUB_IDENTIFIERS) {
					throw new TlsRuntimeException("Object identifier exceeds maximum allowable sub-identifiers " + MAX_SUB_IDENTIFIERS);
				}

				encodedId = 0;
			}
		}

		// Content that ends in a continuation octet with nonzero value bits leaves encodedId set
		// and is rejected.
		if (encodedId > 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}

		final long[] tmp2 = new long[count2];
		System.arraycopy(subIdentifiers, 0, tmp2, 0, count2);

		return tmp2;
	}

	/**
	 * @param subIdentifiers
	 *   the decoded (real) sub-identifier values
	 * @return
	 *   the number of bytes required to hold the encoded sub-identifiers
	 */
	private static int computeContentLength(final long[] subIdentifiers) {
		int contentLength = RelativeOid.encodedLength((subIdentifiers[0] * 40) + subIdentifiers[1]);

		for (int i = 2; i < subIdentifiers.length; i++) {
			contentLength += RelativeOid.encodedLength(subIdentifiers[i]);
		}

		return contentLength;
	}

	/**
	 * Factory method to create a copy of this instance with adjusted TaggedType information.
	 *
	 * @param newType
	 *   new type attributes to re-use
	 * @return
	 *   a new instance that has the given type attributes
	 */
	@Override
	Asn1Value withType(final TaggedType newType) {
		// The content array is shared with the new instance, not copied.
		return new ObjectIdentifier((ObjectIdentifierType) newType, this.content);
	}

	@Override
	public boolean equals(final Object object) {
		// Only ObjectIdentifier instances compare equal, so a RelativeOid with the same bytes does
		// not.
		if (object == null || !(object instanceof ObjectIdentifier)) {
			return false;
		}

		return super.equals(object);
	}

	/**
	 * @return a copy of the DER encoded identifier content
	 */
	public byte[] getContent() {
		return this.content.clone();
	}

	/**
	 * @return the object identifier as an array of int sub-identifiers
	 */
	public int[] getIntSubIdentifiers() {
		// Values are narrowed with a plain int cast, so sub-identifiers beyond int range are
		// truncated.
		return RelativeOid.toIntArray(getSubIdentifiers());
	}

	/**
	 * @return the object identifier as an array of long sub-identifiers
	 */
	public long[] getSubIdentifiers() {
		// The content is decoded afresh on every call, and nothing is cached.
		return decodeSubIdentifiers(this.content, 0, this.content.length);
	}

	@Override
	public String toString() {
		return RelativeOid.toDottedString(getSubIdentifiers());
	}
}
