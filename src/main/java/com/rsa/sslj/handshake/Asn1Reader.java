package com.rsa.sslj.handshake;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * This class provides streaming reading of BER encoding.
 */
public final class Asn1Reader extends InputStream {

	public final static long UNDEFINED_LENGTH = -1L;

	private final static int HIGH_TAG_NUMBER = 0x1F;

	private final static int BYTE_MASK = 0xFF;

	private final static int CONSTRUCTED_BIT = 0x20;

	private final static int SHORT_FORM_MAX = 0x7F;

	private final static int TAG_CLASS_MASK = 0x03;

	private final static int TAG_CLASS_SHIFT = 6;

	private static final long MAX_PRIMITIVE_LENGTH = 0x40000000;

	/**
	 * Maximum depth of nested constructed values.
	 */
	private final static int MAX_DEPTH = 100;

	/**
	 * A tag number that takes more than this number of octets, or that would
	 * overflow an int, is treated as an error.
	 */
	private final static int MAX_TAG_OCTETS = 5;

	/**
	 * We support 8 octet length (equivalent to long) and treat anything longer
	 * as an error.
	 */
	private final static int MAX_LENGTH_OCTETS = 8;

	/**
	 * The maximum number of bytes that we might need to buffer while reading
	 * BER headers (1 byte for the initial tag octet, + 5 for tag number, + 1
	 * for the initial length octet, + 8 for length).
	 */
	private final static int BUFFER_CAPACITY = 2 + MAX_TAG_OCTETS
			+ MAX_LENGTH_OCTETS;

	private final static int SKIP_BUFFER_SIZE = 4096;

	private final InputStream input;

	private final byte[] buffer = new byte[BUFFER_CAPACITY];

	private int bufferEnd = 0;

	private int bufferPos = 0;

	private int depth = 0;

	private final long[] endStack = new long[Asn1Reader.MAX_DEPTH];

	private long currentEnd = UNDEFINED_LENGTH;

	private boolean primitiveOpen;

	private int contentRemaining;

	private byte[] skipBuffer;

	private long position;

	private int tagClass;

	private boolean constructed;

	private int tagNumber;

	private long contentLength;

	private boolean validEncoding;

	private Asn1Reader(InputStream input) {
		this.input = input;
	}

	/**
	 * Returns new {@code Asn1Reader} which consumes data from InputStream
	 */
	public static Asn1Reader of(InputStream input) {
		return new Asn1Reader(input);
	}

	/**
	 * Returns new {@code Asn1Reader} which consumes data from ByteBuffer
	 */
	public static Asn1Reader of(ByteBuffer buffer) {
		return new Asn1Reader(new ByteBufferInputStream(buffer));
	}

	public static Asn1Reader of(ReadableByteChannel channel) {
		return new Asn1Reader(Channels.newInputStream(channel));
	}

	public static Asn1Reader of(byte[] data) {
		return new Asn1Reader(new ByteArrayInputStream(data));
	}

	private void fill(int minimum, int requested) throws IOException {
		fill(minimum, requested, true);
	}

	private boolean fill(int minimum, int requested, boolean throwOnEof)
			throws IOException {
		boolean result = fillBuffer(minimum, requested);
		if (result == false && throwOnEof == true) {
			throw new EOFException(
					"Premature EOF on BER Channel."); //$NON-NLS-1$
		}
		return result;
	}

	private boolean fillBuffer(int minimum, int requested)
			throws IOException {
		assert minimum > 0 && requested > 0 && minimum <= requested;

		/* Remaining bytes in the buffer */
		final int remaining = bufferEnd - bufferPos;
		/* Minimum full length of the buffer required to return TRUE */
		final int min2 = bufferEnd + minimum;
		int r;

		/* First check if we already have enough data */
		if (remaining >= minimum) {
			return true;
		}

		do {
			try {
				r = input
						.read(buffer, bufferEnd, requested);
				if (r == -1) {
					return false; /* End-of-stream on first read */
				}
				bufferEnd += r;
			} catch (ArrayIndexOutOfBoundsException e) {
				/*
				 * We requested more bytes than we had room for so we will get a
				 * ArrayIndexOutOfBoundsException. Note that we may have actually
				 * filled the buffer with data before the exception is thrown.
				 */
				return false;
			}
			requested = requested - r;
		} while (bufferEnd < min2);

		return true;
	}

	private void readTag() throws IOException {
		assert bufferPos < bufferEnd;
		final byte initialOctet = buffer[bufferPos++];
		tagClass = (initialOctet >> TAG_CLASS_SHIFT) & TAG_CLASS_MASK;
		constructed = (initialOctet & CONSTRUCTED_BIT) != 0;
		int tn = initialOctet & HIGH_TAG_NUMBER;
		if (tn == HIGH_TAG_NUMBER) {
			/* This is a long form encoding of the tag number. */
			tn = 0;
			int count = 0;
			do {
				if (tn > /* 7FFFFFFF / 128 */16777215 || count >= MAX_TAG_OCTETS) {
					throw new TlsRuntimeException(
							"Maximum tag value exceeded for BER Data Value."); //$NON-NLS-1$
				}
				/* Note that we can only consume one byte at a time. */
				fill(1, 2);
				/* Get next byte. */
				final byte b = buffer[bufferPos++];
				tn = (tn << 7) | (b & 0x7F);
				if (tn == 0) {
					/* A leading 0x80 byte implies a non-minimal encoding. */
					validEncoding = false;
				}
				++count;
				/*
				 * We just read the last byte if the high order bit is not set.
				 */
				if (b >= 0) {
					break;
				}
			} while (true);
			/* We should never use long form for t < 31.. */
			if (tn < HIGH_TAG_NUMBER) {
				validEncoding = false;
			}
		}
		tagNumber = tn;
	}

	private void readLength() throws IOException {
		/* Always need at least one byte for the initial length octet. */
		fill(1, 1);
		final byte contentLengthByte = buffer[bufferPos++];

		long cl;
		if (contentLengthByte >= 0) {
			/*
			 * this is a short form octet. we just read the next byte, which is
			 * the length, where the initial octet indicated short form.
			 */
			cl = contentLengthByte;
		} else {
			/* there are contentLengthByte to read for the content length. */
			final int clFollowingOctets = contentLengthByte & SHORT_FORM_MAX;
			if (clFollowingOctets == 0) {
				/*
				 * A value of 0x80 for the initial octet of the length corrsponds
				 * to the indefinite length encoding.
				 */
				if (!constructed) { // The value is primitive.
					throw new TlsRuntimeException(
							"Encountered primitive BER Data Value with indefinite length."); //$NON-NLS-1$
				}
				cl = UNDEFINED_LENGTH; // The special value for indefinite length.
				validEncoding = false;
			} else if (clFollowingOctets <= MAX_LENGTH_OCTETS) {
				fill(clFollowingOctets, clFollowingOctets);
				cl = buffer[bufferPos++] & BYTE_MASK;
				if (cl == 0) {
					/* There are leading zeroes in length encoding. */
					validEncoding = false;
				}
				for (int i = clFollowingOctets - 1; i > 0; --i) {
					cl = (cl << 8) | (buffer[bufferPos++] & BYTE_MASK);
				}
				/* If the most significant bit is set this means that the long does
				 * not actually contain an unsigned value but instead we need an
				 * arbitrary precision type in order to hold the result. */
				if (cl < 0) {
					/*
					 * The content length is > 2^63 - 1.
					 */
					final BigInteger cl2 = BigInteger.valueOf(cl & 0x7FFFFFFFFFFFFFFFL).setBit(63);
					throw new TlsRuntimeException(
						"BER Data Value content too long." //$NON-NLS-1$
						+ " (BER Data Value Length = " + cl2 + //$NON-NLS-1$
						", Depth = " + depth + ", Position = " + position + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				/* If the length is <= 127 we should use short-form length. */
				if (cl <= SHORT_FORM_MAX) {
					validEncoding = false;
				}
			} else {
				/*
				 * The length field contains more bytes than we support as maximum
				 * (that is, more than 8 octets).
				 */
				throw new TlsRuntimeException(
					"Too many octets supplied for length of BER Data Value." + //$NON-NLS-1$
					" (Number of octets = " + clFollowingOctets + ", Depth = " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					depth + ", Position = " + position + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		contentLength = cl;
	}

	/**
	 * Copies the BER header into the given byte array.
	 */
	public int copyTo(byte[] dest, int offset) {
		System.arraycopy(buffer, 0, dest, offset, bufferEnd);
		return bufferEnd;
	}

	/**
	 * Reads the next BER header, either Primitive or the start of a
	 * Constructed constype.
	 */
	public boolean next() throws IOException {
		close();
		bufferPos = 0;
		bufferEnd = 0;

		tagClass = 0;
		constructed = false;
		tagNumber = 0;
		contentLength = 0L;
		validEncoding = false;

		assert currentEnd == UNDEFINED_LENGTH || depth > 0;
		if (currentEnd != UNDEFINED_LENGTH) {
			if (position == currentEnd) { // No more content in constructed type.
				/* pop currentEnd off the stack. */
				--depth;
				currentEnd = endStack[depth];
				return false;
			}
			if (position > currentEnd) {
				throw new TlsRuntimeException(
						"Nested BER Data Value " + //$NON-NLS-1$
								"straddles end of definite length " + //$NON-NLS-1$
								"encoded constructed value."); //$NON-NLS-1$
			}
		}

		try {
			boolean b = fill(1, 2, depth > 0);
			if (!b) {
				return false;
			}
			validEncoding = true;
			readTag();
			readLength();
			assert bufferEnd == bufferPos;
		} finally {
			position += bufferEnd;
		}
		/*
		 * Check that the content length of the value does not overflow the
		 * currentEnd of our contained constructed value.
		 */
		if (currentEnd != UNDEFINED_LENGTH && contentLength != UNDEFINED_LENGTH
				&& position + contentLength > currentEnd) {
			throw new TlsRuntimeException(
					"Nested BER Data Value straddles end of " + //$NON-NLS-1$
							"definite length encoded constructed value."); //$NON-NLS-1$
		}
		if (constructed) {
			if (depth < MAX_DEPTH) {
				endStack[depth++] = currentEnd;
				if (contentLength == UNDEFINED_LENGTH) { // constructed value with indefinite length
					currentEnd = UNDEFINED_LENGTH;
				} else { // constructed value with definite length
					currentEnd = position + contentLength;
				}
			} else { // We have exceeded the maximum depth.
				throw new TlsRuntimeException(
						"Maximum nested ASN.1 constructed value" + //$NON-NLS-1$
								" depth exceeded."); //$NON-NLS-1$
			}
		} else if (tagClass == 0 && tagNumber == 0 && contentLength == 0) {
			if (!validEncoding) {
				throw new TlsRuntimeException(
						"Incorrectly encoded constructed value end marker."); //$NON-NLS-1$
			}
			/*
			 * Definite length constructed types should not contain end of
			 * contents markers.
			 */
			if (currentEnd != UNDEFINED_LENGTH) {
				throw new TlsRuntimeException(
								"Unexpected end marker in definite " + //$NON-NLS-1$
										"length encoded constructed value."); //$NON-NLS-1$
			}
			/* .. however, we should always have the current constructed type on
			 * our stack of lengths at this point. */
			if (depth == 0) {
				throw new TlsRuntimeException(
						"Unexpected end marker at beginning of encoded value."); //$NON-NLS-1$
			}
			--depth;
			currentEnd = endStack[depth];
			return false;
		} else {
			/* Not a constructed constype, so we open a primitive content. */
			if (contentLength > MAX_PRIMITIVE_LENGTH) {
				throw new TlsRuntimeException("Primitive content too large: " + contentLength); //$NON-NLS-1$
			}
			primitiveOpen = true;
			contentRemaining = (int) contentLength;
		}

		return true;
	}

	/**
	 * Returns the tag class.
	 */
	public int getTagClass() {
		return tagClass;
	}

	public void copyInto(ByteBuffer buffer) {
		buffer.put(this.buffer, 0, bufferEnd);
	}

	/**
	 * Returns true if constructed
	 */
	public boolean isConstructed() {
		return constructed;
	}

	@Override
	public void close() throws IOException {
		primitiveOpen = false;

		if (contentRemaining > 0) {
			byte[] b = skipBuffer;
			if (b == null) {
				skipBuffer = b = new byte[SKIP_BUFFER_SIZE];
			}

			int todo = b.length;

			do {
				if (contentRemaining < todo) {
					todo = contentRemaining;
				}

				int chunk = input.read(b, 0, todo);

				if (chunk == -1) {
					throw new EOFException("Unexpected EOF");
				}

				contentRemaining -= chunk;
				position += chunk;
			} while (contentRemaining > 0);

		}
	}

	/**
	 * Returns the tag number
	 */
	public int getTagNumber() {
		return tagNumber;
	}

	public int getIdentifier() {
		return Asn1Codec.identifier(getTagClass(), getTagNumber());
	}

	/**
	 * returns content length
	 */
	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Returns the number of buffered bytes in this reader.
	 *
	 * @return count of bytes in buffer
	 */
	public int getBufferedLength() {
		return bufferEnd;
	}

	/**
	 * Returns the bytes which constitute the BER header of the current value.
	 */
	public byte[] getBytes() {
		byte[] buf = new byte[bufferEnd];
		System.arraycopy(buffer, 0, buf, 0, buf.length);
		return buf;
	}

	/**
	 * Returns the bytes which constitute the BER header of
	 * the current value in a NEW ByteBuffer.
	 */
	public ByteBuffer getBuffer() {
		return ByteBuffer.wrap(getBytes());
	}

	/**
	 * Returns true if the current value has valid encoding.
	 */
	public boolean isValidEncoding() {
		return validEncoding;
	}

	public long getPosition() {
		return position;
	}

	/**
	 * Returns the current nesting depth of constructed values.
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * For definite length primitives.
	 */
	public byte[] readContent() throws IOException {
		byte[] data = new byte[contentRemaining];
		int nread = 0;

		try {
			while (data.length - nread > 0) {
				int n = input.read(data, nread, data.length - nread);
				if (n == -1) {
					throw new TlsRuntimeException("Unexpected EOF");
				}
				nread += n;
			}
		} finally {
			position += nread;
			contentRemaining -= nread;
		}

		return data;
	}

	/**
	 * Reads the remaining content into a new ByteBuffer.
	 */
	public ByteBuffer readContentBuffer() throws IOException {
		return ByteBuffer.wrap(readContent());
	}

	public boolean isPrimitiveOpen() {
		return primitiveOpen;
	}

	@Override
	public int read() throws IOException {
		if (!primitiveOpen) {
			throw new IOException();
		}
		if (contentRemaining == 0) {
			return -1;
		}
		int n = input.read();
		if (n == -1) {
			throw new EOFException("Unexpected EOF");
		}
		--contentRemaining;
		++position;
		return n;
	}

	@Override
	public int read(byte[] data, int off, int len) throws IOException {
		if (!primitiveOpen) {
			throw new IOException();
		}
		if (contentRemaining == 0) {
			return -1;
		}
		if (len > contentRemaining) {
			len = contentRemaining;
		}
		int n = input.read(data, off, len);
		if (n == -1) {
			throw new TlsRuntimeException("Unexpected EOF");
		}
		contentRemaining -= n;
		position += n;
		return n;
	}
}
