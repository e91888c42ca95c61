/*
 * Derives the master secret and the key block from the pre-master secret and the two hello
 * randoms. masterSecret and keyBlock each branch on the protocol code: SSLv3 uses the local
 * MD5/SHA1 constructions built on the ssl3Pads table, while other versions go through tlsPrf,
 * which picks a provider KDF by version and hash. Lengths passed to tlsPrf and ssl3KeyBlock are in
 * bits. Both SSLv3 paths refuse to run in FIPS-140 mode.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.FipsSupport;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Static functions for deriving key material from the connection parameters.
 */
public abstract class KeyDerivation {

	/**
	 * Pad i repeats the byte (i + 0x41) i + 1 times, so index 0 is 'A', index 1 is 'BB' and index
	 * 2 is 'CCC'.
	 */
	private static final int SSL3_PAD_BASE = 0x41; // 'A'
	/**
	 * A 48-byte master secret, stored in bits because tlsPrf receives its length in bits.
	 */
	private static final int MASTER_SECRET_BITS = 48 * 8;

	// SSLv3 pads 'A', 'BB', 'CCC', ... up to ten bytes
	static final byte[][] ssl3Pads = new byte[10][];
	static {
		// There are only ten pads, so any SSLv3 loop that indexes ssl3Pads by block number can run
		// at most ten blocks.
		for (int i = 0; i < ssl3Pads.length; i++) {
			byte[] pad = new byte[i + 1];
			Arrays.fill(pad, (byte) (i + SSL3_PAD_BASE));
			ssl3Pads[i] = pad;
		}
	}

	private static final byte[] MASTER_SECRET_LABEL = MessageCodec
			.asciiBytes("master secret");
	private static final byte[] KEY_EXPANSION_LABEL = MessageCodec
			.asciiBytes("key expansion");

	/**
	 * TLS 1.0 and 1.1 share KDFTLS10, and TLS 1.2 appends the hash name: hashAlg "SHA384" gives
	 * KDFTLS12WithSHA384, and null gives KDFTLS12WithSHA256. Any other code, SSLv3 included,
	 * throws with alert 80, so callers must send SSLv3 elsewhere first.
	 */
	private static String kdfAlgorithmName(int currentVersion, String hashAlg) {
		String algName;
		if (currentVersion == ProtocolVersion.TLS_V1.getCode()
				|| currentVersion == ProtocolVersion.TLS_V1_1.getCode()) {
			algName = "KDFTLS10";
		} else if (currentVersion == ProtocolVersion.TLS_V1_2.getCode()) {
			//Use SHA256 as a default hash alg. for the KDF-TLS1.2 if none has been negotiated 
			algName = "KDFTLS12With" + (hashAlg == null ? "SHA256" : hashAlg);
		} else {
			throw new SslErrorException("Unexpected TLS Protocol Version: "
					+ currentVersion + " ("
					+ ProtocolVersion.fromCode(currentVersion).toString() + ")",
					80);
		}
		return algName;
	}

	/**
	 * Runs the TLS pseudo-random function through the provider's KDF for the
	 * given protocol version.
	 */
	static byte[] tlsPrf(int resultLength, byte[] a, byte[] b, byte[] c,
			int currentVersion, String hashAlg, JsafeJCE provider) {
		try {
			// Callers pass a, b and c as secret, label and seed. A failure from kdfAlgorithmName
			// is also an Exception, so it is caught and rewrapped below.
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(kdfAlgorithmName(currentVersion, hashAlg), provider);
			TLSKDFKeyGenSpec keySpec = new TLSKDFKeyGenSpec(resultLength, a, b, c);
			SecretKey secret = keyFactory.generateSecret(keySpec);
			// The bytes are read out before the key and the spec are cleared below.
			byte[] requestedValue = secret.getEncoded();
			//Clear key data
			SensitiveDataClearer.clear(secret);
			SensitiveDataClearer.clear(keySpec);
			return requestedValue;
		} catch (Exception ex) {
			throw new SslErrorException("Could not compute secret. ", ex,
					80);
		}
	}

	/**
	 * The key block length in bits is (macLength + encKeyLength + ivLength) * 16, which is two
	 * copies of each value times eight bits. For example, a 20-byte MAC, a 16-byte key and a
	 * 16-byte IV give 52 * 16 = 832 bits, or 104 bytes.
	 */
	static byte[] keyBlock(byte[] masterSecret, byte[] clientRandom,
			byte[] serverRandom, int macLength, int encKeyLength,
			int ivLength, JsafeJCE provider, int currentVersion, String hashAlg) {
		/*
		 * < 2.2 > key_block = PRF(SecurityParameters.master_secret,
		 * "key expansion", SecurityParameters.server_random +
		 * SecurityParameters.client_random, (macLength * 2) + (encKeyLength *
		 * 2) + (ivInfo * 2));
		 */
		int keyBlockLength = (macLength + encKeyLength + ivLength) << 4; // *
																					// 16
		byte[] keyBlock;
		if (currentVersion == ProtocolVersion.SSL_V3.getCode()) {
			keyBlock = ssl3KeyBlock(masterSecret, clientRandom, serverRandom,
					keyBlockLength, provider);
		} else {
			// The TLS key block seed is server_random followed by client_random, the reverse of
			// the master secret seed.
			byte[] keyBlockSeed = new byte[clientRandom.length
					+ serverRandom.length];
			System.arraycopy(serverRandom, 0, keyBlockSeed, 0,
					clientRandom.length);
			System.arraycopy(clientRandom, 0, keyBlockSeed, clientRandom.length,
					serverRandom.length);
			keyBlock = tlsPrf(keyBlockLength, masterSecret, KEY_EXPANSION_LABEL,
					keyBlockSeed, currentVersion, hashAlg, provider);
		}
		return keyBlock;

	}

	/**
	 * Builds the SSLv3 key block one 16-byte MD5 block at a time; with ten pads this yields at
	 * most 160 bytes.
	 */
	private static byte[] ssl3KeyBlock(byte[] masterSecret, byte[] clientRandom,
			byte[] serverRandom, int bits, JsafeJCE provider) {
		if (FipsSupport.isInFIPS140Mode2()) {
			throw new SslErrorException(
					"SSLV3 is not supported in FIPS-140 Mode.",
					80);
		}
		
		/*
		 * result = ( MD5( mastersecret + SHA( 'A'  + mastersecret + serverRandom + clientRandom ) )  ) +
		 * 			( MD5( mastersecret + SHA( 'BB' + mastersecret + serverRandom + clientRandom ) )  ) +
		 * 			( MD5( mastersecret + SHA( 'CCC'+ mastersecret + serverRandom + clientRandom ) ) ) + . . .
		 */
		
		int byteCount = ( bits  + 7 )/ 8;
		byte[] scratch;
		byte[] output = new byte[byteCount];
		// Drops by 16 for each block and goes negative after a final partial block, which ends the
		// loop.
		int bytesNeeded = byteCount;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5", provider);
			MessageDigest sha1 = MessageDigest.getInstance("SHA1", provider);
			scratch = new byte[sha1.getDigestLength()];

			// the last MD5 block supplies only the bytes still needed
			for (int i = 0; bytesNeeded > 0; i++) {
				// sha1.digest and md5.digest reset their digests, so every block starts from a
				// fresh state.
				sha1.update(ssl3Pads[i]);
				sha1.update(masterSecret);
				sha1.update(serverRandom);
				sha1.update(clientRandom);
				sha1.digest(scratch, 0, scratch.length);

				md5.update(masterSecret);
				md5.update(scratch);
				// Full blocks are written straight into output at offset i * 16; for a 104-byte
				// block, blocks 0 to 5 fill the first 96 bytes.
				if (bytesNeeded >= md5.getDigestLength()) {
					md5.digest(output, i << 4, md5.getDigestLength());
				} else {
					// A final partial block is digested into a new array and only the bytes still
					// needed are copied, for example 8 bytes at offset 96 for a 104-byte block.
					scratch = md5.digest(); // just get scratch, too big to use
					System.arraycopy(scratch, 0, output, i << 4, bytesNeeded);
				}
				bytesNeeded -= md5.getDigestLength();
			}
		} catch (GeneralSecurityException ex) {
			throw new SslErrorException("Could not produce key block: ", ex,
					80);
		}
		return output;
	}

	private static byte[] ssl3MasterSecret(byte[] preMasterSecret,
			byte[] clientRandom, byte[] serverRandom, JsafeJCE provider) {
		// master_secret = MD5( pre_master_secret + SHA( 'A' + pre_master_secret + ClientHello.random + ServerHello.random )) +
    	//				   MD5( pre_master_secret + SHA( 'BB' + pre_master_secret + ClientHello.random + ServerHello.random )) +
    	//				   MD5( pre_master_secret + SHA( 'CCC' + pre_master_secret + ClientHello.random + ServerHello.random ))
		
		if (FipsSupport.isInFIPS140Mode2()) {
			throw new SslErrorException("SSLV3 is not supported in FIPS-140 Mode.", 80);
		}
		
	    // 48 bytes, filled by three 16-byte MD5 blocks that use the pads 'A', 'BB' and 'CCC'.
	    byte[] masterSecret = new byte[MASTER_SECRET_BITS/8];
	    // The SSLv3 master secret salt is client_random followed by server_random.
	    byte[] salt = ByteUtil.concat(clientRandom, serverRandom);
	    
		try {
			MessageDigest sha1 = MessageDigest.getInstance( "SHA1", provider );
			MessageDigest md5 = MessageDigest.getInstance( "MD5", provider );
			byte[] priv = new byte[sha1.getDigestLength()];

			for (int i = 0; i < masterSecret.length / md5.getDigestLength(); i++) {
				sha1.update(ssl3Pads[i]);
				sha1.update(preMasterSecret);
				sha1.update(salt);
				sha1.digest(priv, 0, priv.length);

				md5.update(preMasterSecret);
				md5.update(priv);
				md5.digest(masterSecret, i << 4, 16);
			}
		} catch (Exception e) {
			throw new SslErrorException("Could not compute master secret. ", e, 80);
		}

		return masterSecret;
	}

	/**
	 * Uses the SSLv3 construction for the SSLv3 code and tlsPrf for every other code; an
	 * unsupported code fails inside tlsPrf.
	 */
	static byte[] masterSecret(byte[] preMasterSecret, byte[] clientRandom,
			byte[] serverRandom, JsafeJCE provider, int currentVersion, String hashAlg) {
		if ( Debug.isKeyGen() ) {
			Debug.println("Pre-Master Secret", preMasterSecret, true);
		}
		
		byte[] masterSecret;
		if (currentVersion == ProtocolVersion.SSL_V3.getCode()) {
			masterSecret = ssl3MasterSecret(preMasterSecret, clientRandom,
					serverRandom, provider);
		} else {
			// Here the TLS seed is client_random followed by server_random, unlike the key block
			// seed.
			byte[] masterSeed = new byte[clientRandom.length
					+ serverRandom.length];
			System.arraycopy(clientRandom, 0, masterSeed, 0,
					clientRandom.length);
			System.arraycopy(serverRandom, 0, masterSeed, clientRandom.length,
					serverRandom.length);
			masterSecret = tlsPrf(MASTER_SECRET_BITS, preMasterSecret,
					MASTER_SECRET_LABEL, masterSeed, currentVersion, hashAlg, provider);
		}

		if ( Debug.isKeyGen() ) {
			Debug.println("Master Secret", masterSecret, true);
		}
		
		return masterSecret;
	}
}
