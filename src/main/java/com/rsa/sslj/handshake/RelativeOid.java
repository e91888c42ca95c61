package com.rsa.sslj.handshake;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * RELATIVE-OID value.
 */

public final class RelativeOid extends ByteContentValue {

	/**
	 * Local constants for sub identifier decoding/encoding.
	 */
	private static final int CONTINUATION_BIT = 128; // 1000 0000

	/**
	 * Mask used to extract the value portion of a encoded content byte.
	 */
	private static final int VALUE_MASK = 0x7f; // 0111 1111

	/**
	 * @param identifierType the type of object identifier to create
	 * @param content raw encoded identifier content
	 */
	RelativeOid(final RelativeOidType identifierType, final byte[] content) {
		// Stores the content as given. The type's fromPrimitiveBytes compacts content before
		// calling this.
		super(identifierType, content);
	}

	/**
	 * Constructor
	 *
	 * @param identifierType the type of object identifier to create
	 * @param dottedString
	 *   decimal sub-identifiers separated by the dot '.' character
	 */
	public RelativeOid(final RelativeOidType identifierType, final String dottedString) {
		this(identifierType, parseDotted(dottedString));
	}

	/**
	 * Constructor.
	 * 
	 * @param identifierType
	 *   the type of object identifier to create
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public RelativeOid(final RelativeOidType identifierType, final int[] subIdentifiers) {
		this(identifierType, ByteUtils.toLongArray(subIdentifiers));
	}

	/**
	 * Constructor.
	 * 
	 * @param identifierType
	 *   the type of object identifier to create
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public RelativeOid(final RelativeOidType identifierType, final long[] subIdentifiers) {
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
	public RelativeOid(final String dottedString) {
		this(RelativeOidType.INSTANCE, dottedString);
	}

	/**
	 * Constructor.
	 * <p>
	 * Normal type tagging is applied.
	 *
	 * @param subIdentifiers
	 *   the array values used to create the object identifier
	 */
	public RelativeOid(final int[] subIdentifiers) {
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
	public RelativeOid(final long[] subIdentifiers) {
		this(RelativeOidType.INSTANCE, subIdentifiers);
	}

	/**
	 * Obtain the number of octets required to represent a value in encoded form.
	 * 
	 * @param value
	 *   the value to return the encoded length of
	 * @return
	 *   the number of octets required to encode value
	 */
	static int encodedLength(final long value) {
		// Must agree with writeSubIdentifier, because callers size arrays from this result before
		// writing. For example, floorLog2(840) is 9, giving 9/7+1 = 2 octets.
		if (value < 0) {
			throw new TlsRuntimeException("Negative sub-identifier specified for object identifier: " + value);
		} else if (value == 0) {
			return 1;
		}

		return (ByteUtils.floorLog2(value) / 7) + 1;
	}

	/**
	 * @param encodedId
	 *   encoded identifier to count sub-identifiers in
	 * @return
	 *   the number of sub-identifiers the encoded identifier contains
	 */
	static int countSubIdentifiers(final byte[] encodedId) {

		int subIdentifierCount = 0;
		// Counts octets with the high bit clear, since each one ends a sub-identifier.
		byte octet = -1; // Initialized to a continuation byte so that empty content is rejected

		for(int index = 0 ;(encodedId.length - index) > 0;) {
			octet = encodedId[index++];

			if (octet >= 0) {
				++subIdentifierCount;
			}
		}
		
		// The last octet must end a sub-identifier. Empty content also fails here because octet
		// starts at -1.
		if (octet < 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}

		return subIdentifierCount;
	}

	/**
	 * Writes a single object identifier encoded sub-identifier (field) to a byte array.
	 * 
	 * @param buffer
	 *   array to write sub-identifier to
	 * @param offset
	 *   offset to write sub-identifier to
	 * @param subIdentifier
	 *   the value to encode
	 * @return
	 *   the array offset after the sub-identifier is written
	 */
	static int writeSubIdentifier(final byte[] buffer, final int offset, final long subIdentifier) {
		int offset2 = offset;
		long remaining = subIdentifier;

		int shiftAmount;

		if (remaining == 0) {
			shiftAmount = 0;
		} else {
			// Starts at the highest seven-bit group. For 840 the shift is 7, so 0x86 is written,
			// then 0x48.
			shiftAmount = (ByteUtils.floorLog2(remaining) / 7) * 7;
		}

		while (shiftAmount > 0) {
			remaining = subIdentifier >>> shiftAmount;
			// The byte cast drops bits above the low eight, leaving seven value bits plus the
			// continuation bit.
			buffer[offset2++] = (byte) (remaining | CONTINUATION_BIT);
			shiftAmount -= 7;
		}

		remaining = subIdentifier >>> shiftAmount;
		// The final octet has its high bit clear to end the sub-identifier.
		buffer[offset2++] = (byte) (remaining & VALUE_MASK);

		return offset2;
	}

	/**
	 * Read the next object identifier encoded sub-identifier (field).
	 * 
	 * @param encoded
	 *   array to read sub-identifier from
	 * @param offset
	 *   offset to read sub-identifier from
	 * @param subIdentifiers
	 *   the array containing the sub-identifier
	 * @param index
	 *   the array index containing the sub-identifier
	 * @return
	 *   the number of octets read
	 */
	static int readSubIdentifier(final byte[] encoded, final int offset, final long[] subIdentifiers,
											  final int index) {
		// Expects a terminal octet after offset, which decodeSubIdentifiers checks beforehand
		// through countSubIdentifiers. Returns the number of octets consumed so the caller can
		// advance.
		int count = 0;
		long subIdentifier = 0;

		while (encoded.length - offset > 0) {
			final byte octet = encoded[offset + count++];

			subIdentifier <<= 7;
			subIdentifier |= (octet & VALUE_MASK);

			if (octet >= 0) {
				subIdentifiers[index] = subIdentifier;
				return count;
			}
		}

		throw new TlsRuntimeException("Object identifier has invalid content.");
	}

	/**
	 * Removes leading 0x80 octets from each encoded sub-identifier.
	 *
	 * @param buffer
	 *   encoded identifier content to compact
	 * @return
	 *   compacted encoded identifier content
	 */
	static ByteBuffer compactContent(final ByteBuffer buffer) {
		// Measured on a duplicate so the source position stays untouched for the copy pass. The
		// copy pass then consumes the source buffer.
		final ByteBuffer compacted = ByteBuffer.allocate(measureContent(buffer.duplicate()));

		byte previous = -1; // Initialized to a continuation byte so that empty content is rejected

		for (boolean stripLeadingZeros = true;buffer.hasRemaining();) {
			final byte current = buffer.get();
			previous = current;

			// Only 0x80 octets at the start of a sub-identifier are dropped. For example, 0x80
			// 0x80 0x05 0x81 0x00 becomes 0x05 0x81 0x00, and 0x81 is kept.
			if (stripLeadingZeros && (current == (byte) CONTINUATION_BIT)) {
				continue;
			}

			stripLeadingZeros = false;

			compacted.put(previous);

			if (previous >= 0) {
				stripLeadingZeros = true;
			}
		}
		
		if (previous < 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}

		// The measure and copy loops must drop the same octets, or this size check fails.
		assert (!compacted.hasRemaining());

		((Buffer) compacted).rewind();

		return compacted;
	}

	/**
	 * Removes leading 0x80 octets from each encoded sub-identifier.
	 *
	 * @param content encoded identifier content to compact
	 * @param offset content offset to begin compact operation
	 * @param end index just past the last encoded octet to compact
	 * @return
	 *   compacted encoded identifier content
	 */
	static byte[] compactContent(final byte[] content, final int offset, final int end) {
		// Sized by measureContent, which applies the same rule and throws on invalid content
		// before anything is copied.
		final byte[] compacted = new byte[measureContent(content, offset, end)];

		int index = offset;
		int compactedIndex = 0;
		byte previous = -1; // Initialized to a continuation byte so that empty content is rejected
		
		for (boolean stripLeadingZeros = true;(end - index) > 0;) {
			final byte current = content[index++];
			previous = current;

			if (stripLeadingZeros && (current == (byte) CONTINUATION_BIT)) {
				continue;
			}

			stripLeadingZeros = false;

			compacted[compactedIndex++] = previous;

			if (previous >= 0) {
				stripLeadingZeros = true;
			}
		}
		
		if (previous < 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}
		
		assert (compactedIndex == compacted.length);

		return compacted;
	}

	/**
	 * @param subIdentifiers
	 *   long format sub-identifiers
	 * @return
	 *   integer format sub-identifiers
	 */
	static int[] toIntArray(final long[] subIdentifiers) {
		final int[] result = new int[subIdentifiers.length];

		for (int index = 0; index < subIdentifiers.length; ++index) {
			// Plain cast, so values beyond int range are truncated.
			result[index] = (int) subIdentifiers[index];
		}

		return result;
	}

	/**
	 * Calculates the length of the content without the leading 0x80 octets that do not alter the value of the
	 * subsequent octets.
	 *
	 * @param buffer
	 *   encoded identifier content
	 * @return
	 *   the content length with leading zeros removed
	 */
	static int measureContent(final ByteBuffer buffer) {
		byte previous = -1; // Initialized to a continuation byte so that empty content is rejected
		int compactedLength = 0;

		for (boolean stripLeadingZeros = true;buffer.hasRemaining();) {
			final byte current = buffer.get();
			previous = current;

			if (stripLeadingZeros && (current == (byte) CONTINUATION_BIT)) {
				continue;
			}

			stripLeadingZeros = false;

			++compactedLength;

			if (previous >= 0) {
				stripLeadingZeros = true;
			}
		}
		
		if (previous < 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}

		return compactedLength;
	}

	/**
	 * @param content
	 *   encoded identifier content 
	 * @param offset
	 *   starting offset of measurement
	 * @param end
	 *   index just past the last octet to measure
	 * @return
	 *   the content length with leading zeros removed
	 */
	static int measureContent(final byte[] content, final int offset, final int end) {
		byte previous = -1; // Initialized to a continuation byte so that empty content is rejected
		int compactedLength = 0;

		// Uses an int flag instead of a boolean, but the stripping rule is the same as in the
		// other three loops.
		for (int index = offset, stripLeadingZeros = 1;(end - index) > 0;) {
			final byte current = content[index++];
			previous = current;

			if (stripLeadingZeros != 0 && (current == (byte) CONTINUATION_BIT)) {
				continue;
			}

			stripLeadingZeros = 0;

			++compactedLength;

			if (previous >= 0) {
				stripLeadingZeros = 1;
			}
		}
		
		if (previous < 0) {
			throw new TlsRuntimeException("Object identifier has invalid content.");
		}

		return compactedLength;
	}

	/**
	 * @param subIdentifiers
	 *   decoded sub-identifiers
	 * @return
	 *   dot separated string form of the sub-identifiers
	 */
	static String toDottedString(final long[] subIdentifiers) {
		// For example, {1, 2, 840} gives "1.2.840" and an empty array gives "".
		String result = "";

		for (int i = 0; i < subIdentifiers.length; ++i) {
			if (i > 0) {
				result = result + ".";
			}

			result = result + subIdentifiers[i];
		}

		return result;
	}

	/**
	 * @param dottedString
	 *   dot separated string form of sub-identifiers
	 * @return
	 *   decoded sub-identifiers contained in the supplied string
	 */
	static long[] parseDotted(final String dottedString) {
		// The -1 limit keeps trailing empty pieces, so "1.2." and "" fail in parseLong and become
		// a TlsRuntimeException. A leading sign parses, so negative values reach the encoder's
		// range checks. A null string throws from split.
		final String[] subIdentifierStrings = dottedString.split("\\.", -1);
		long[] decodedSubIdentifiers = new long[subIdentifierStrings.length];

		try {
			for (int i = 0; i < decodedSubIdentifiers.length; ++i) {
				decodedSubIdentifiers[i] = Long.parseLong(subIdentifierStrings[i]);
			}
		} catch (NumberFormatException nfe) {
			throw new TlsRuntimeException("Incorrectly formatted object identifier string.");
		}

		return decodedSubIdentifiers;
	}

	/**
	 * Decodes encoded sub-identifiers.
	 *
	 * @param content
	 *   encoded sub-identifiers to be decoded
	 * @return
	 *   decoded sub-identifiers
	 */
	private static long[] decodeSubIdentifiers(final byte[] content) {
		// Counting first validates the content and sizes the result exactly.
		final int subIdentifierCount = countSubIdentifiers(content);
		final long[] subIdentifiers = new long[subIdentifierCount];

		int index = 0;
		int subIdentifierIndex = 0;
		
		while ((content.length-index) > 0) {
			index += readSubIdentifier(content, index, subIdentifiers, subIdentifierIndex++);
		}

		return subIdentifiers;
	}

	/**
	 * Reads {@code capacity()} bytes from a buffer into a byte array.
	 * 
	 * @param buffer
	 *   buffer to read the bytes from
	 * @return
	 *   the contents of the provided buffer as a byte array
	 */
	static byte[] readBytes(final ByteBuffer buffer) {
		// Reads capacity() bytes, so the buffer must be at position 0 with its limit equal to its
		// capacity; otherwise get throws BufferUnderflowException.
		final byte[] result = new byte[buffer.capacity()];

		buffer.get(result);

		return result;
	}

	/**
	 * @param subIdentifiers
	 *   the decoded (real) sub-identifier values
	 * @return
	 *   an encoded byte array suitable for use as object identifier content
	 */
	private static byte[] encodeSubIdentifiers(final long[] subIdentifiers) {
		if (subIdentifiers == null) {
			throw new IllegalArgumentException("The subIdentifiers parameter is null.");
		}

		// Unlike an object identifier, a single sub-identifier is allowed and no values are
		// combined.
		if (subIdentifiers.length == 0) {
			throw new TlsRuntimeException("No sub-identifiers specified for Relative-OID.");
		}

		// Computing the length first rejects negative values before any byte is written.
		final byte[] content = new byte[computeContentLength(subIdentifiers)];
		int offset = 0;

		for (int subIdentifierIndex = 0; subIdentifierIndex < subIdentifiers.length; ++subIdentifierIndex) {
			offset = RelativeOid.writeSubIdentifier(content, offset, subIdentifiers[subIdentifierIndex]);
		}

		return content;
	}

	/**
	 * @param subIdentifiers
	 *   sub-identifier values to calculate encoded content length of
	 * @return
	 *   number of bytes required to encode the given values
	 */
	private static int computeContentLength(final long[] subIdentifiers) {
		int contentLength = 0;

		for (int i = 0; i < subIdentifiers.length; ++i) {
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
		// The copy shares this value's content array.
		return new RelativeOid((RelativeOidType) newType, this.content);
	}

	@Override
	public boolean equals(final Object object) {
		// Only RelativeOid instances compare equal, so an ObjectIdentifier with the same bytes
		// does not.
		if (object == null || !(object instanceof RelativeOid)) {
			return false;
		}

		return super.equals(object);
	}

	/**
	 * @return the encoded content of this identifier
	 */
	public byte[] getContent() {
		return this.content.clone();
	}

	/**
	 * @return the sub-identifiers as integer values
	 */
	public int[] getIntSubIdentifiers() {
		return toIntArray(getSubIdentifiers());
	}

	/**
	 * @return the sub-identifiers of this identifier
	 */
	public long[] getSubIdentifiers() {
		// The content is decoded again on every call.
		return decodeSubIdentifiers(this.content);
	}

	@Override
	public String toString() {
		return toDottedString(getSubIdentifiers());
	}
}
