/*
 * Common base for handshake messages. It keeps the body length, writes and reads the four-byte
 * header of one type byte and a 24-bit length, and sizes output buffers as body plus header.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public abstract class HandshakeMessage
    implements RecordCodec
{
	public static final int TYPE_HELLO_REQUEST = 0;
	public static final int TYPE_CLIENT_HELLO = 1;
	public static final int TYPE_SERVER_HELLO = 2;
	public static final int TYPE_CERTIFICATE = 11;
	public static final int TYPE_SERVER_KEY_EXCHANGE = 12;
	public static final int TYPE_CERTIFICATE_REQUEST = 13;
	public static final int TYPE_SERVER_HELLO_DONE = 14;
	public static final int TYPE_CERTIFICATE_VERIFY = 15;
	public static final int TYPE_CLIENT_KEY_EXCHANGE = 16;
	public static final int TYPE_FINISHED = 20;
	private static final int HEADER_LENGTH = 4;
	/**
	 * Body length only, without the header; subclasses set it when building a message, and
	 * readHeader sets it when parsing.
	 */
	private int length;
	
	public static final int CONTENT_TYPE_ALERT = 21;
	public static final int CONTENT_TYPE_HANDSHAKE = 22;

	public static final int TYPE_UNKNOWN = 255;

	@Override
	public int getPrefixLength()
	{
		return this.length;
	}

	protected void setLength(int length)
	{
		this.length = length;
	}

	@Override
	public int getSuffixLength()
	{
		return 0;
	}
	
	public abstract void debugPrint(boolean paramBoolean);

	// Skips the message type and keeps an already known length
	protected void readHeader(ByteBuffer message)
	{
		message.get();
		int length = MessageCodec.readUint24(message);

		if (getPrefixLength() == 0)
			setLength(length);
	}

	protected void writeHeader(ByteBuffer message)
	{
		message.put((byte)getMessageType());
		MessageCodec.writeUint24(message, getPrefixLength());
	}

	public abstract int getMessageType();

	/**
	 * A 12-byte body gives a 16-byte buffer.
	 */
	public ByteBuffer allocateBuffer() { return ByteBuffer.allocate(getPrefixLength() + HEADER_LENGTH); }

}
