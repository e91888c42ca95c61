package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains common properties and behavior of hello messages: the random
 * values and the extensions.
 */
public abstract class HelloMessage extends HandshakeMessage {
	/*
	 * SSLv3 msg is [ 28 random bytes + ( 4 bytes for unix time ) ]
	 */
	protected static final int RANDOM_LENGTH = 32;
	/**
	 * (2 << 15) - 1 = 65535, the largest value a 16-bit length field can hold.
	 */
	static final int MAX_LENGTH = (2 << 15) - 1;
	// random bytes that follow the 4-byte unix time
	static final int RANDOM_DATA_LENGTH = 28;
	protected byte[] clientRandom;
	protected byte[] serverRandom;
	protected byte[] sessionId;
	/**
	 * Extension payloads keyed by Integer extension type. A type that is repeated keeps only its
	 * last payload.
	 */
	Map extensions = new HashMap(12);

	/**
	 * Returns 32 bytes: the unix time in seconds as 4 big-endian bytes, then 28 random bytes. Only
	 * the low 32 bits of the time are kept.
	 */
	static byte[] createRandom(SecureRandom random) {
		byte[] rawRandom = new byte[RANDOM_DATA_LENGTH];
		random.nextBytes(rawRandom);

		byte[] finalRandom = new byte[RANDOM_LENGTH];

		long currentTime = System.currentTimeMillis() / 1000;
		
		// Big endian unix time in seconds
		finalRandom[0] = (byte) (currentTime >> 24);
		finalRandom[1] = (byte) (currentTime >> 16);
		finalRandom[2] = (byte) (currentTime >> 8);
		finalRandom[3] = (byte) currentTime;
		System.arraycopy(rawRandom, 0, finalRandom,
				4,
				RANDOM_DATA_LENGTH);

		return finalRandom;
	}

	/**
	 * Returns null when the extension was not received. It also returns null when ExtensionFactory
	 * has no class for the id, and then the payload is never decoded.
	 */
	public HelloExtension createExtension(Integer id) {
		byte[] payload = (byte[]) extensions.get(id);
		if (payload == null) {
			return null;
		}
		HelloExtension hse = ExtensionFactory.createExtension(id);
		if (hse != null) {
			hse.parse(payload);
		}
		return hse;
	}

	/*
	 * extension_type vector<0..?^16>
	 */
	protected void parseExtensions(ByteBuffer source) {
                int size = MessageCodec.readUint16(source);

		// size counts bytes, not extensions. Each entry adds 2 type bytes, 2 length bytes and its
		// data. For example, entries with 3 and 0 data bytes advance pos by 7 and then by 4,
		// ending at 11.
		for ( int pos = 0; pos < size; ) {
			// u16 extension_id
			int re_size = MessageCodec.readUint16(source);

			// data for each extension is an opaque vector
			byte[] extensionData = MessageCodec.readVector16(source);
			extensions.put(new Integer(re_size), extensionData);
			
			// two extensionID and length, and data
			pos += 2 + 2 + extensionData.length;
		}
	}

	byte[] getClientRandom() {
		return clientRandom;
	}

	byte[] getServerRandom() {
		return serverRandom;
	}
}
