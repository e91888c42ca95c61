package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * The HelloRequest handshake message. Always empty.
 */
public class HelloRequestMessage extends HandshakeMessage {
	/**
	 * The body length is fixed at zero, so write and read handle only the header.
	 */
	HelloRequestMessage() {
		this.setLength(0);
	}

	@Override
	public void write(ByteBuffer destination) {
		writeHeader(destination);
		// body is empty for this message type
	}

	@Override
	public void debugPrint(boolean read) {
		if (Debug.isVerbose()) {
			Debug.println((read ? "***READ " : "***WRITE ") + "HelloRequest"
					);
		}
	}

	@Override
	public void read(ByteBuffer source) {
		readHeader(source);
		// body is empty for this message type
		debugPrint(true);
	}

	@Override
	public int getMessageType() {
		// Handshake type 0 is hello_request.
		return 0;
	}

}
