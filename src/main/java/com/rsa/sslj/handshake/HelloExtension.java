package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface HelloExtension {

	public static final int MAX_LENGTH = 65537;



	/**
	 * Writes this extension into the specified buffer.
	 * 
	 * @param buffer
	 *            The buffer to write into
	 */
	void write(ByteBuffer buffer);



	/**
	 * Reads the content of this extension from the specified data.
	 * 
	 * @param data
	 *            The data
	 */
	void parse(byte[] data);



	/**
	 * @return The content of this extension
	 */
	byte[] getData();



	/**
	 * @return the extension type
	 */
	ExtensionType getType();



	/**
	 * @return The length of the data of this extension
	 */
	int getDataLength();



	/**
	 * @return The length of the entire extension
	 */
	int getTotalLength();
}
