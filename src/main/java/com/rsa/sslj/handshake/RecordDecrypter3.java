/*
 * Handles inbound records by passing each fragment to a TlsMac and then copying the payload, minus
 * the MAC trailer, into the caller's destination buffers; no cipher step is applied to the
 * fragment.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.SecretKey;

final class RecordDecrypter3 extends RecordDecrypter2 {
	
	private final TlsMac cipher;
	
	RecordDecrypter3(ProtocolVersion version, CipherSuite2 suite, SecretKey macKey, boolean mac, Provider provider) throws InvalidKeyException, NoSuchAlgorithmException {
		super();
		cipher = new TlsMacImpl(suite, macKey, provider, version, mac);
	}
	
	@Override
	public void clear() {
		if (Debug.isVerbose()) {
			Debug.println("Clearing sensitive decrypter data");
		}
		SensitiveDataClearer.clear(cipher);
	}
	
	@Override
	int decryptSelect(int type, ByteBuffer fragment, ByteBuffer[] dsts, int offset, int length) {
		// The MAC is processed over the whole fragment before the limit is lowered to drop the
		// trailer.
		cipher.macRecord(type, fragment);
		
		// eliminate MAC
		int limit = fragment.limit();
		((Buffer) fragment).limit(limit - cipher.getMacLength());
		
		// The finally block restores the original limit, even if scattering throws, so the caller
		// sees the fragment as it was passed in.
		try {
			return CipherBuffers.putScattered(fragment, dsts, offset, length);
		} finally {
			((Buffer) fragment).limit(limit);
		}
	}
}
