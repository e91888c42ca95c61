/*
 * Computes, encodes, parses and checks the Finished message's verify data. Both the sending
 * constructor and verify hash the given handshake transcript in a fresh HandshakeDigest and pass
 * it to computeVerifyData. The receiver therefore recomputes exactly what the sender produced and
 * compares it with the bytes taken by read.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FinishedMessage extends HandshakeMessage
{
	private static final int verifyDataLength = 12;
	private static final byte[] clientLabel = MessageCodec.asciiBytes("client finished");
	private static final byte[] serverLabel = MessageCodec.asciiBytes("server finished");

	private final JsafeJCE provider;
	private byte[] verifyData;

	FinishedMessage(JsafeJCE prov)
	{
		this.provider = prov;
	}

	FinishedMessage(boolean isServer, byte[] handshakeMessages, byte[] masterSecret, JsafeJCE jsafe, int codedVersion, String secureHash)
	{
		this.provider = jsafe;
		HandshakeDigest digest = new HandshakeDigest(this.provider, secureHash);
		digest.update(handshakeMessages);
		this.verifyData = computeVerifyData(isServer, digest, masterSecret, this.provider, codedVersion, secureHash);
		setLength(this.verifyData.length);
	}

	/**
	 * TLS versions run tlsPrf over the master secret, the side's label and the transcript digest;
	 * SSLv3 appends a four-byte sender code and the master secret before its two passes.
	 */
	private static byte[] computeVerifyData(boolean isServer, HandshakeDigest digest, byte[] masterSecret, JsafeJCE prov, int codedVersion, String secureHash)
	{
		byte[] label;
		byte[] sender;
		if (isServer) {
			label = serverLabel;
			// "SRVR"
			sender = new byte[]{83,82,86,82};
		}
		else {
			label = clientLabel;
			// "CLNT"
			sender = new byte[]{67,76,78,84};
		}
		if (codedVersion >= ProtocolVersion.TLS_V1.getCode()) {
			return KeyDerivation.tlsPrf(96, masterSecret, label, digest.finish(), codedVersion, secureHash, prov);
		}
		// SSLv3: inner and outer MD5/SHA-1 passes over the padded master secret
		digest.update(sender);
		digest.update(masterSecret);
		digest.updateMd5(HandshakeDigest.md5InnerPad);
		digest.updateSha1(HandshakeDigest.sha1InnerPad);
		// MessageDigest.digest resets each digest, so the outer pass below starts from empty state
		// over the master secret, the outer pad and the inner result.
		byte[] h1 = digest.finishMd5();
		byte[] h2 = digest.finishSha1();

		digest.update(masterSecret);
		digest.updateMd5(HandshakeDigest.md5OuterPad);
		digest.updateSha1(HandshakeDigest.sha1OuterPad);
		digest.updateMd5(h1);
		digest.updateSha1(h2);
		// Yields MD5 then SHA-1 as 36 bytes only when the digest was created with a null
		// secureHash; otherwise finish returns the extra digest.
		return digest.finish();
	}

	@Override
	public void write(ByteBuffer message)
	{
		writeHeader(message);
		message.put(this.verifyData, 0, this.verifyData.length);
	}

	@Override
	public void debugPrint(boolean isRead)
	{
		if (Debug.isVerbose()) {
			Debug.println(new StringBuilder().append(isRead ? "***READ " : "***WRITE ").append("Finished").toString());
			Debug.println("Verify Data", this.verifyData, true);
		}
	}

	public boolean verify(boolean isServer, byte[] handshakeMessages, byte[] masterSecret, int codedVersion, String secureHash)
	{
		HandshakeDigest digest = new HandshakeDigest(this.provider, secureHash);

		digest.update(handshakeMessages);
		byte[] verifyData = computeVerifyData(isServer, digest, masterSecret, this.provider, codedVersion, secureHash);
		// Arrays.equals also returns false when the lengths differ.
		return Arrays.equals(verifyData, this.verifyData);
	}

	@Override
	public void read(ByteBuffer message)
	{
		readHeader(message);

		// The length comes from the header, so verifyData holds whatever byte count the peer
		// declared.
		this.verifyData = new byte[getPrefixLength()];
		message.get(this.verifyData, 0, this.verifyData.length);
		debugPrint(true);
	}

	byte[] getVerifyData()
	{
		return this.verifyData;
	}

	@Override
	public int getMessageType()
	{
		return 20;
	}
}
