package com.rsa.sslj.handshake;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

public final class BitStringType extends AbstractPrimitiveType {

	public static final BitStringType DEFAULT_INSTANCE = new BitStringType(false);

	public static final BitStringType NAMED_BITS_INSTANCE = new BitStringType(true);

	private static final int CHUNK_SIZE = 4096;

	/**
	 * Indicates if this type contains a {@code NamedBit} sub-type.
	 */
	private boolean namedBits;

	private BitStringType(int id, int tc, String name, boolean namedBits) {
		super(id, tc, 0x03, name);
		this.namedBits = namedBits;
	}

	private BitStringType(boolean namedBits) {
		this(-1, 3, null, namedBits);
	}

	static BitStringType of(boolean namedBits) {
		return namedBits? NAMED_BITS_INSTANCE : DEFAULT_INSTANCE;
	}

	/**
	 * Normalizes the content octets of a BIT STRING: clears the unused bits of
	 * the last octet and, if the type has named bits, strips trailing zero
	 * octets and recalculates the number of unused bits.
	 *
	 * @param value the BER encoded contents of a Bit String, where the first
	 *              element of the array contains the number of unused bits
	 *              and all subsequent bytes contain the bits.
	 * @param namedBits whether trailing zero bits are to be removed
	 */
	static byte[] normalize(byte[] value, boolean namedBits) {
		if (value.length < 1) {
			throw new TlsRuntimeException(
					"BIT STRING has empty content."); //$NON-NLS-1$
		}
		assert (value.length >= 1);
		int unusedBits = value[0];
		assert ((unusedBits >= 0) && (unusedBits <= 7));
		int length = value.length;
		int tag = 0;
		boolean modifyLastByte = false;
		if (length > 1) {
			/* The tag corresponds to the last byte in our stored BER encoding. */
			tag = value[length - 1];
			/* We clear the bits masked by the "unused bits" byte to 0. */
			final int allOnes = 0xFF;
			final int expectedTag = tag & (allOnes ^ ((1 << unusedBits) - 1));
			if (expectedTag != (tag & allOnes)) {
				modifyLastByte = true;
			}
			tag = expectedTag;
		} else {
			/* With no bytes after the first, the unused bits must be 0. */
			assert (unusedBits == 0);
			tag = 0;
			namedBits = false;
		}
		if (namedBits) {
			/* Strip trailing zero bytes. */
			while (length > 1 && tag == 0) {
				tag = value[length - 2];
				--length;
				modifyLastByte = false;
			}
			/* Provided that we didn't normalise to a zero-length result, count
			 * the trailing zero bits of the last byte. */
			if (length > 1 && tag != 0) {
				unusedBits = 0;
				for (int bits = tag; (bits & 0x01) == 0; bits >>>= 1) {
					++unusedBits;
				}
			} else {
				unusedBits = 0;
			}
		}
		/*
		 * If the original content was not in DER form, we correct the data.
		 */
		if (unusedBits != value[0] || modifyLastByte == true) {
			value[0] = (byte) unusedBits;
			if (modifyLastByte == true) {
				value[length - 1] = (byte) tag;
			}
		}
		/*
		 * If trailing bytes were stripped, we return a trimmed copy.
		 */
		return length != value.length? ByteUtils.copyOfRange(value, 0, length) : value;
	}

	@Override
	TaggedType copyWith(int id, int tc, String name) {
		return new BitStringType(id, tc, name, this.namedBits);
	}

	@Override
	Asn1Value coerce(Object value) {
		if (value == null) {
			throw new IllegalArgumentException(
					"The value parameter is null."); //$NON-NLS-1$
		}
		if (value instanceof boolean[]) {
			return new BitStringValue(this, (boolean[])value);
		} else if (value instanceof byte[]) {
			return new BitStringValue(this, 0, (byte[])value);
		} else if (value instanceof BigInteger) {
			return new BitStringValue(this, (BigInteger)value);
		}
		return super.coerce(value);
	}

	@Override
	Asn1Value fromPrimitiveBytes(byte[] contentBytes) {
		if (contentBytes == null) {
			throw new IllegalArgumentException(
					"content parameters is null."); //$NON-NLS-1$
		}
		return new BitStringValue(this, normalize(contentBytes, namedBits));
	}

	@Override
	void decodeImplicitContent(int id,
				   ContentBuffer buffer,
				   Asn1Reader reader) throws IOException {

		if (reader.getIdentifier() != id) {
			throw new TlsRuntimeException("Invalid implicit tag encountered."); //$NON-NLS-1$
		}

		if(reader.isConstructed()) {
			/* Content is made up of further values. */
			while (reader.next()) {
				/*
				 * Note that we always set the ID to universal tag, ie.
				 * bypassing IMPLICIT tagging.
				 */
				decodeImplicitContent(getUniversalTag(), buffer, reader);
			}
		} else {
			/* Primitive encoding, so we can copy the contents directly. */
			// n.b. allow for "unused bits" byte at start of content.
			if (reader.getContentLength() < 1) {
				throw new TlsRuntimeException(
						"BIT STRING has empty content."); //$NON-NLS-1$
			}
			int bytesRemaining = (int)reader.getContentLength() - 1;
			final int unusedBits = reader.read();
			if (unusedBits == -1) {
				throw new EOFException("EOF before value data was completed.");
			}
			buffer.setUnusedBits(unusedBits);
			final byte[] chunkBuffer = new byte[Math.min(bytesRemaining, CHUNK_SIZE)];
			while (bytesRemaining > 0) {
				final int bytesRead = reader.read(chunkBuffer, 0,
						Math.min(bytesRemaining, chunkBuffer.length));
				if (bytesRead == -1) {
					throw new EOFException("EOF before value data was completed.");
				}
				buffer.write(chunkBuffer, 0, bytesRead);
				bytesRemaining -= bytesRead;
			}
		}
	}

	@Override
	ContentBuffer newContentBuffer(Asn1Reader reader){
		if (reader.getContentLength() == Asn1Reader.UNDEFINED_LENGTH) {
			return new ContentBuffer(true);
		} else {
			return new ContentBuffer(true, (int) reader.getContentLength());
		}
	}

	/**
	 * Indicates if this type contains a {@code NamedBit} sub-type.
	 */
	boolean isNamedBits() {
		return namedBits;
	}

	@Override
	public String toString() {
		String result = super.toString();
		result += "BIT STRING"; //$NON-NLS-1$
		if (isNamedBits()) {
			result += " {}"; //$NON-NLS-1$
		}
		return result;
	}
}
