package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

/**
 * An implementation of {@code Asn1Writer} which is capable of handling encoded
 * lengths of constructed constypes.
 */
public final class Asn1Length implements Asn1Writer {

	private final static int HIGH_TAG_NUMBER = 0x1F;

	private final static int CONSTRUCTED_BIT = 0x20;

	private final static int SHORT_FORM_MAX = 0x7F;

	private final static int LONG_FORM_FLAG = 0x80;

	private final static int TAG_CLASS_SHIFT = 6;

	private final static byte INDEFINITE_LENGTH_BYTE = (byte)0x80;

	final static int HEADER_MAX = 15;

	private final static int MAX_DEPTH = 100;

	private OutputStream out;

	private byte[] header = new byte[HEADER_MAX];

	private long written = 0;

	private long contentEnd;

	private long[] endStack = new long[MAX_DEPTH];

	private int depth = 0;

	private boolean inPrimitive = false;

	public Asn1Length(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("channel parameter is null."); //$NON-NLS-1$
		}
		this.out = out;
	}

	public Asn1Length(WritableByteChannel out) {
		this(Channels.newOutputStream(out));
	}

	/**
	 * Returns the number of octets needed to express the length given.
	 *
	 * @param n the length to be encoded
	 * @return the number of octets to encode in
	 */
	static int lengthOctets(long n) {
		if (n < 0) {
			throw new IllegalArgumentException(
			"Parameter n is negative. (n=" + n + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int octets = 1;
		if (n > 0xFFFFFFFFL ) {
			n = n >>> 32;
			octets += 4;
		}
		if (n > 0xFFFF ) {
			n = n >>> 16;
			octets += 2;
		}
		if (n > 0xFF ) {
			n = n >>> 8;
			octets += 1;
		}
		return octets;
	}

	private int writeHeader(boolean constructed, int identifier, long length)
			throws IOException {
		Arrays.fill(header, (byte) 0);
		int hl = encodeHeader(constructed, identifier, length, header);
		out.write(header, 0, hl);
		return hl;
	}

	static int encodeHeader(boolean constructed, int identifier, long length,
			byte[] buffer) {
		int tagClass = Asn1Codec.tagClass(identifier);
		/* Concatenate the info in the OR'd bitfield which is the first (possibly
		 * only) byte of the encoded header. */
		int tn = Asn1Codec.tagNumber(identifier);
		buffer[0] = (byte)(((constructed? CONSTRUCTED_BIT : 0)
				| (tagClass << TAG_CLASS_SHIFT))
				| (tn < HIGH_TAG_NUMBER ? tn : HIGH_TAG_NUMBER));

		int count = 1;

		/* Write any following octets for the long form of the tag number. */
		if (tn >= HIGH_TAG_NUMBER) {
			int shift = 28;
			/* Find highest byte that is set. */
			while (shift >= 7 && (0x7f & (tn >>> shift)) == 0) {
				shift -= 7;
			}
			/* Write out all higher bytes with bit 8 set. */
			while (shift >= 7) {
				final byte b = (byte) ((tn >>> shift) | 0x80);
				buffer[count++] = b;
				shift -= 7;
			}
			/* Write out low order byte (bit 8 *not* set). */
			buffer[count++] = (byte) (tn & 0x7f);
		}
		if (length == Asn1Reader.UNDEFINED_LENGTH) {
			/* use special indefinite length octet */
			buffer[count++] = INDEFINITE_LENGTH_BYTE;
			return count;
		}
		if (length <= SHORT_FORM_MAX) {
			/* Short form length octet. */
			buffer[count++] = (byte)length;
		} else {
			/*
			 * Long-form length octet(s). write the initial length octet with
			 * the bit 8 set and then write the number of length octets needed
			 * to write out the long length value.
			 */
			int clOctets = lengthOctets(length);
			buffer[count++] = (byte) (clOctets | LONG_FORM_FLAG);
			/* Write out the number of bytes needed for length encoding. */
			for (int i = clOctets - 1; i >= 0; --i) {
				buffer[count++] = (byte) (length >>> (i * 8));
			}
		}
		return count;
	}

	static void putHeader(boolean constructed, int identifier, long length,
			ByteBuffer buffer) {
		int tagClass = Asn1Codec.tagClass(identifier);
		/* Concatenate the info in the OR'd bitfield which is the first (possibly
		 * only) byte of the encoded header. */
		int tn = Asn1Codec.tagNumber(identifier);
		buffer.put((byte)(((constructed? CONSTRUCTED_BIT : 0)
				| (tagClass << TAG_CLASS_SHIFT))
				| (tn < HIGH_TAG_NUMBER ? tn : HIGH_TAG_NUMBER)));

		/* Write any following octets for the long form of the tag number. */
		if (tn >= HIGH_TAG_NUMBER) {
			int shift = 28;
			/* Find highest byte that is set. */
			while (shift >= 7 && (0x7f & (tn >>> shift)) == 0) {
				shift -= 7;
			}
			/* Write out all higher bytes with bit 8 set. */
			while (shift >= 7) {
				final byte b = (byte) ((tn >>> shift) | 0x80);
				buffer.put(b);
				shift -= 7;
			}
			/* Write out low order byte (bit 8 *not* set). */
			buffer.put((byte) (tn & 0x7f));
		}
		if (length == Asn1Reader.UNDEFINED_LENGTH) {
			/* use special indefinite length octet */
			buffer.put(INDEFINITE_LENGTH_BYTE);
			return;
		}
		if (length <= SHORT_FORM_MAX) {
			/* Short form length octet. */
			buffer.put((byte)length);
		} else {
			/*
			 * Long-form length octet(s). write the initial length octet with
			 * the bit 8 set and then write the number of length octets needed
			 * to write out the long length value.
			 */
			int clOctets = lengthOctets(length);
			buffer.put((byte) (clOctets | LONG_FORM_FLAG));
			/* Write out the number of bytes needed for length encoding. */
			for (int i = clOctets - 1; i >= 0; --i) {
				buffer.put((byte) (length >>> (i * 8)));
			}
		}
		return;
	}

	/**
	 * Calculate the overall encoded length for the given content for the tag/length
	 * specified.<p>
	 * NB This method can only be used for definite-length value.<p>
	 * 
	 * @param length of content
	 */
	public static long encodedLength(int identifier, long length) {
		if (length == Asn1Reader.UNDEFINED_LENGTH) {
			throw new IllegalArgumentException("The length parameter is invalid."); //$NON-NLS-1$
		}

		/* Need minimum of two bytes for the shortest headers. */
		int n = 2;
		int tn = Asn1Codec.tagNumber(identifier);
		if (tn >= HIGH_TAG_NUMBER) {
			/* additional bytes required if we have a high tag number */
			n += ((ByteUtils.floorLog2(tn) / 7) + 1);
		}
		if (length > (SHORT_FORM_MAX)) {
			/* additional bytes required if we have a long form length. */
			n += lengthOctets(length);
		}
		return n + length;
	}

	private void pushEnd(long end) {
		if (depth == endStack.length) {
			long[] newStack = new long[endStack.length * 2];
			System.arraycopy(endStack, 0, newStack, 0, depth);
			endStack = newStack;
		}
		endStack[depth++] = end;
	}

	private long popEnd() {
		if (depth == 0) {
			throw new TlsRuntimeException(
					"Unexpected call to endConstructed()."); //$NON-NLS-1$
		}
		return endStack[--depth];
	}

	@Override
	public void endConstructed2() {
		if (inPrimitive) {
			throw new TlsRuntimeException(
					"Call to endConstructed() while processing a primitive."); //$NON-NLS-1$
		}
		final long end = popEnd();
		if (end != Asn1Reader.UNDEFINED_LENGTH) {
			if (end != written) {
				throw new TlsRuntimeException(
						"Incorrect length supplied for Constructed BER Data Value."); //$NON-NLS-1$
			}
		} else { // Writes End of Contents (EOC) for Indefinite Length Encoding
			try {
				out.write(new byte[2]);
				written += 2;
			} catch (IOException e) {
				throw new TlsRuntimeException(e);
			}
		}
	}

	public void beginPrimitive(int identifier, int contentLength) {
		if (inPrimitive) {
			throw new TlsRuntimeException(
					"Call to beginPrimitive() while already processing a primitive. (tag: " //$NON-NLS-1$
							+ Asn1Codec.tagName(identifier) +
							", length: " + contentLength + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			written += writeHeader(false, identifier, contentLength);
			inPrimitive = true;
			contentEnd = written + contentLength;
		} catch (IOException e) {
			throw new TlsRuntimeException(e);
		}
	}

	@Override
	public void writeInteger(int identifier, long length) {
		if (inPrimitive) {
			throw new TlsRuntimeException(
					"Call to beginConstructed() while processing " + //$NON-NLS-1$
							"a primitive. (tag: " //$NON-NLS-1$
							+ Asn1Codec.tagName(identifier) +
							", length: " + length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (length < 0 && length != Asn1Reader.UNDEFINED_LENGTH) {
			throw new IllegalArgumentException("Invalid length: " + length); //$NON-NLS-1$
		}
		try {
			written += writeHeader(true, identifier, length);
		} catch (IOException e) {
			throw new TlsRuntimeException(e);
		}
		pushEnd(length == Asn1Reader.UNDEFINED_LENGTH ? length : written + length);
	}

	@Override
	public void writeBuffer(int identifer, ByteBuffer buf) {
		byte[] buffer = ByteUtils.toArray(buf);
		writeBytes(identifer, buffer, 0, buffer.length);
	}

	@Override
	public void writeBytes(int identifier, byte[] buffer, int offset, int length) {
		if (inPrimitive) {
			throw new TlsRuntimeException(
					"Call to primitive() while already " + //$NON-NLS-1$
							"processing a primitive. (tag: " //$NON-NLS-1$
							+ Asn1Codec.tagName(identifier) +
							", length: " + length +  ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			written += writeHeader(false, identifier, length);
			out.write(buffer, offset, length);
			written += length;
		} catch (IOException e) {
			throw new TlsRuntimeException(e);
		}
	}

	public void writeRaw(ByteBuffer buffer) {
		updatePrimitiveContent(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
	}

	@Override
	public void writeRaw(byte[] buffer, int start, int length) {
		if (inPrimitive) {
			throw new TlsRuntimeException(
					"Call to preEncoded() while " + //$NON-NLS-1$
							"processing a primitive."); //$NON-NLS-1$
		}
		try {
			out.write(buffer, start, length);
			written += length;
		} catch (IOException e) {
			throw new TlsRuntimeException(e);
		}
	}

	public void endPrimitive() {
		if (!inPrimitive) {
			throw new TlsRuntimeException(
					"Call to endPrimitive() without a previous " + //$NON-NLS-1$
							"corresponding call to beginPrimitive()."); //$NON-NLS-1$
		}
		if (written != contentEnd) {
			throw new TlsRuntimeException(
					"Incorrect number of content bytes " + //$NON-NLS-1$
							"provided for primitive BER Data Value."); //$NON-NLS-1$
		}
		inPrimitive = false;
	}

	public void updatePrimitiveContent(byte[] content, int off, int len) {
		if (!inPrimitive) {
			throw new TlsRuntimeException(
					"Call to updatePrimitiveContent() without a previous " + //$NON-NLS-1$
							"corresponding call to beginPrimitive()."); //$NON-NLS-1$
		}
		try {
			out.write(content, off, len);
		} catch (IOException e) {
			throw new TlsRuntimeException(e);
		}
		written += len;

		if (written > contentEnd) {
			throw new TlsRuntimeException(
					"Too many content bytes provided in call to " + //$NON-NLS-1$
							"updatePrimitiveContent()."); //$NON-NLS-1$
		}
	}

	public long position() {
		return written;
	}
}
