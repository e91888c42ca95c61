/*
 * Static helpers for the big-endian unsigned integers and length-prefixed byte vectors of
 * handshake messages, reading and writing through ByteBuffer or byte arrays.
 */
package com.rsa.sslj.handshake;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class MessageCodec
{

	static int readUint24(ByteBuffer buf)
	{
		// The 16-bit high part is shifted left 8 and joined with the low byte; bytes 01 02 03 give
		// 66051.
		return (buf.getShort() & 0xFFFF) << 8 | buf.get() & 0xFF;
	}

	static int readUint24(byte[] buf, int offset)
	{
		return (buf[offset] & 0xFF) << 16 | (buf[(offset + 1)] & 0xFF) << 8 | buf[(offset + 2)] & 0xFF;
	}

	static void writeUint24(ByteBuffer buf, int input)
	{
		// Values above 16777215 do not fit in three bytes and raise an error with code 47.
		if (input > (1 << 24) - 1)
			throw new SslErrorException(new StringBuilder().append("int value more than 3 bytes, ").append(input).toString(), 47);
		buf.putShort((short)(input >>> 8));
		buf.put((byte)input);
	}

	public static void writeUint16At(ByteBuffer buf, int offset, int length)
	{
		if (length > 65535) {
			throw new SslErrorException(new StringBuilder().append("int value greater than two bytes, ").append(length).toString(), 47);
		}
		// Absolute put: writes at offset and leaves the buffer position unchanged.
		buf.putShort(offset, (short)length);
	}

	public static void writeVector8(ByteBuffer buf, byte[] data)
	{
		// A null array is written as an empty vector, only its zero length byte.
		if (data == null) {
			buf.put((byte)0);
			return;
		}
		if (data.length > 255)
			throw new SslErrorException(new StringBuilder().append("length of array greater than 1 byte, ").append(data.length).toString(), 47);
		buf.put((byte)data.length);
		buf.put(data);
	}

	static byte[] asciiBytes(String input)
	{
		try
		{
			return input.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			// US-ASCII is a charset every Java platform must support, so this branch is not
			// expected to run.
			throw new Error(e);
		}
	}

	public static int readUint16(ByteBuffer buf)
	{
		return buf.getShort() & 0xFFFF;
	}

	static int readUint16(byte[] buf, int offset)
	{
		return (buf[offset] & 0xFF) << 8 | buf[(offset + 1)] & 0xFF;
	}

	public static void writeUint16(ByteBuffer buf, int input)
	{
		if (input > 65535)
			throw new SslErrorException(new StringBuilder().append("int value greater than two bytes, ").append(input).toString(), 47);
		buf.putShort((short)input);
	}

	public static void writeVector16(ByteBuffer buf, byte[] data)
	{
		// Null writes a two-byte zero length.
		if (data == null) {
			buf.put((byte)0);
			buf.put((byte)0);
			return;
		}
		writeUint16(buf, data.length);
		buf.put(data);
	}

	public static void writeVector24(ByteBuffer buf, byte[] data)
	{
		if (data == null) {
			writeUint24(buf, 0);
			return;
		}
		writeUint24(buf, data.length);
		buf.put(data);
	}

	public static byte[] readVector8(ByteBuffer buf)
	{
		// The length prefix is masked to unsigned, so 0xFF means 255; ByteBuffer.get throws
		// BufferUnderflowException when fewer bytes remain.
		int len = buf.get() & 0xFF;
		byte[] data = new byte[len];
		buf.get(data);
		return data;
	}

	public static byte[] readVector16(ByteBuffer buf)
	{
		int len = readUint16(buf);
		byte[] data = new byte[len];
		buf.get(data);
		return data;
	}

	public static byte[] readVector24(ByteBuffer buf)
	{
		int len = readUint24(buf);
		byte[] data = new byte[len];
		buf.get(data);
		return data;
	}
}
