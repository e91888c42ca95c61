/*
 * Decodes Base64 text, from a String or a byte-array slice, into an OutputStream and returns the
 * number of bytes written. Both decode methods drop trailing whitespace and decode each group of
 * four characters before the final four, skipping whitespace between characters. They then pass
 * the last four characters to decodeQuad, which handles '=' padding. The constructor fills
 * decodeTable from encodeTable before any decoding.
 */
package com.rsa.mfasecuridlib.internal;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Decoder {

	public final byte[] encodeTable = {
			(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
			(byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
			(byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
			(byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
			(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
			(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
			(byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
			(byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
			(byte) '/',
	};
	/**
	 * Indexed by character code; characters outside the alphabet, '=' included, map to 0, and
	 * codes of 128 or more fall outside the array and throw.
	 */
	public final byte[] decodeTable = new byte[128];

	public Base64Decoder() {
		initDecodeTable();
	}

	public void initDecodeTable() {
		int i;

		for (i = 0; i < encodeTable.length; i++) {
			decodeTable[encodeTable[i]] = (byte) i;
		}
	}

	public final boolean isWhitespace(char c) {
		return (c == '\n' || c == '\r' || c == '\t' || c == ' ');
	}

	public final int skipWhitespace(String data, int i, int length) {
		while ((i < length) && isWhitespace(data.charAt(i))) {
			i++;
		}
		return i;
	}

	public int decode(String data, OutputStream out) throws IOException {
		byte b1, b2, b3, b4;
		char c1, c2, c3, c4;
		int i, j;
		int size;

		size = data.length();

		// Trimming first makes the last four remaining characters the final group; whitespace
		// inside that group is not skipped.
		while ((size > 0) && isWhitespace(data.charAt(size - 1))) {
			size--;
		}

		// At least four characters must remain after trimming, or the final charAt calls get a
		// negative index and throw.
		int length = size - 4;
		int output = 0;

		i = skipWhitespace(data, 0, length);

		while (i < length) {
			c1 = data.charAt(i);
			c2 = data.charAt(i = skipWhitespace(data, i + 1, length));
			c3 = data.charAt(i = skipWhitespace(data, i + 1, length));
			c4 = data.charAt(i = skipWhitespace(data, i + 1, length));

			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			b3 = decodeTable[c3];
			b4 = decodeTable[c4];

			// write keeps only the low 8 bits, dropping bits shifted past a byte: "TWFu" gives 19,
			// 22, 5, 46, hence 77, 353, 366, written as 77, 97, 110 ("Man").
			out.write((b1 << 2) | (b2 >> 4));
			out.write((b2 << 4) | (b3 >> 2));
			out.write((b3 << 6) | b4);

			output += 3;

			i = skipWhitespace(data, i + 1, length);
		}

		c1 = data.charAt(length);
		c2 = data.charAt(size - 3);
		c3 = data.charAt(size - 2);
		c4 = data.charAt(size - 1);

		j = decodeQuad(out, c1, c2, c3, c4);

		return output + j;
	}

	public final int skipWhitespace(byte[] data, int i, int length) {
		while ((i < length) && isWhitespace((char) data[i])) {
			i++;
		}

		return i;
	}

	/**
	 * Same steps as the String version over data[start, start + length), each byte cast to char
	 * for the table lookup.
	 */
	public int decode(byte[] data, int start, int length, OutputStream out) throws IOException {
		byte b1, b2, b3, b4;
		char c1, c2, c3, c4;
		int i, j;
		int size;

		size = start + length;

		while ((size > start) && isWhitespace((char) data[size - 1])) {
			size--;
		}

		int last = size - 4;
		int output = 0;

		i = skipWhitespace(data, start, last);

		while (i < last) {
			c1 = (char) data[i];
			c2 = (char) data[i = skipWhitespace(data, i + 1, last)];
			c3 = (char) data[i = skipWhitespace(data, i + 1, last)];
			c4 = (char) data[i = skipWhitespace(data, i + 1, last)];

			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			b3 = decodeTable[c3];
			b4 = decodeTable[c4];

			out.write((b1 << 2) | (b2 >> 4));
			out.write((b2 << 4) | (b3 >> 2));
			out.write((b3 << 6) | b4);

			output += 3;

			i = skipWhitespace(data, i + 1, last);
		}

		c1 = (char) data[last];
		c2 = (char) data[size - 3];
		c3 = (char) data[size - 2];
		c4 = (char) data[size - 1];

		j = decodeQuad(out, c1, c2, c3, c4);

		return output + j;
	}

	public final int decodeQuad(OutputStream out, char c1, char c2, char c3, char c4) throws IOException {
		byte b1, b2, b3, b4;

		// A '=' in third place means one byte and in fourth place two: "TQ==" writes only (19 <<
		// 2) | (16 >> 4) = 77.
		if (c3 == '=') {
			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			out.write((b1 << 2) | (b2 >> 4));
			return 1;
		} else if (c4 == '=') {
			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			b3 = decodeTable[c3];
			out.write((b1 << 2) | (b2 >> 4));
			out.write((b2 << 4) | (b3 >> 2));
			return 2;
		} else {
			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			b3 = decodeTable[c3];
			b4 = decodeTable[c4];
			out.write((b1 << 2) | (b2 >> 4));
			out.write((b2 << 4) | (b3 >> 2));
			out.write((b3 << 6) | b4);
			return 3;
		}
	}
}
