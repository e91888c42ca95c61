package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * This class represents the client key exchange message for DH. The body
 * holds the client DH public value with a 2 byte length prefix.
 */
public class DHClientKeyExchange extends KeyExchangeBase {

    /** The DH public value. */
    private byte[] clientPublicValue;

    /** The JsafeJCE reference for key building. */
    private JsafeJCE jsafeProvider;

    /** The DH public key built from the public value. */
    private DHPublicKey peerPublicKey;

    /** To generate a keypair in this implementation. */
    private DhKeyExchange keyPairGenerator;

    /** The DH public value encoded. */
    private byte[] encodedPublicValue;

    /**
     * Constructor of DHClientKeyExchange for incoming messages.
     * 
     * @param jsafe
     *            The jsafe.
     */
    DHClientKeyExchange(final JsafeJCE jsafe) {
        // No key pair exists on this instance; write sends only the header because
        // encodedPublicValue stays null.
        this.jsafeProvider = jsafe;
    }

    /**
     * Constructor of DHClientKeyExchange for outgoing messages with
     * dhQ size parameter.
     * 
     * @param p
     *            The first DH parameter.
     * @param g
     *            The second DH parameter.
     * @param dhQ
     *            DH Size parameter
     * @param random
     *            The SecureRandom
     * @param secret
     *            The bytes passed to the key pair generation
     * @param jsafeCipher
     *            The jsafe
     */
    DHClientKeyExchange(final BigInteger p, final BigInteger g,
            final BigInteger dhQ, SecureRandom random, byte[] secret,
            final JsafeJCE jsafeCipher) {

        try {
            this.jsafeProvider = jsafeCipher;
            keyPairGenerator = new DhKeyExchange(jsafeProvider);
            // The secret bytes are passed on to key pair generation.
            keyPairGenerator.generateKeyPair(p, g, dhQ, random, secret);
            encodedPublicValue = keyPairGenerator.getPublicValue();
            // The body is the public value plus its 2-byte length prefix; for example, a 256-byte
            // value gives 258.
            setLength(encodedPublicValue.length + 2);

        } catch (GeneralSecurityException gse) {
            // Generation failures surface as KeyException with the cause kept.
            throw new SslRuntimeException("Could not generate DH key pairs", gse);
        }

    }

    /**
     * Constructor of DHClientKeyExchange for outgoing messages without the
     * size parameter.
     * 
     * @param p
     *            The first DH parameter.
     * @param g
     *            The second DH parameter.
     * @param secureRandom
     *            The SecureRandom
     * @param secret
     *            The bytes passed to the key pair generation
     * @param jsafeCipher
     *            The jsafe reference.
     */
    DHClientKeyExchange(final BigInteger p, final BigInteger g,
            SecureRandom secureRandom, byte[] secret,
            final JsafeJCE jsafeCipher) {
        try {
            this.jsafeProvider = jsafeCipher;
            keyPairGenerator = new DhKeyExchange(jsafeProvider);
            // This is the same as the constructor above, but without the subgroup order.
            keyPairGenerator.generateKeyPair(p, g, secureRandom, secret);
            encodedPublicValue = keyPairGenerator.getPublicValue();
            setLength(encodedPublicValue.length + 2);

        } catch (GeneralSecurityException gse) {
            throw new SslRuntimeException("Could not generate DH key pairs", gse);
        }
    }

    /**
     * @see HandshakeMessage#write(ByteBuffer)
     */
    @Override
    public void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        // A null value (static DH) leaves the body empty.
        if (encodedPublicValue != null) {
            MessageCodec.writeVector16(buffer, encodedPublicValue);
        }
    }

    /**
     * @see HandshakeMessage#debugPrint(boolean)
     */
    @Override
    public void debugPrint(boolean incoming) {
        if (Debug.isVerbose()) {
            if (incoming) {
                Debug.println("***READ ClientKeyExchange DH");
                Debug.println("DH Public Key", clientPublicValue, true);
            } else {
                Debug.println("***WRITE ClientKeyExchange DH");
                Debug.println("DH Public Key", encodedPublicValue, true);
            }
        }
    }

    /**
     * 
     * Compute the secret.
     * 
     * @param keyAgreement
     *            The DH key agreement object
     * 
     * @return the secret
     */
    public byte[] computeSecret(final DhKeyExchange keyAgreement) {
    	// This is valid only after read has filled clientPublicValue.
    	return keyAgreement.computeSharedSecret(clientPublicValue);
    }

    /**
     * Compute and return the premaster secret from the received public
     * value and the given private key.
     * 
     * @param p
     *            The first DH parameter
     * @param g
     *            The second DH parameter
     * @param dhQ
     *            The Q value
     * @param serverKey
     *            The Server private key
     * 
     * @return the computed secret
     */
    public byte[] computeSharedSecret(final BigInteger p, final BigInteger g,
            final BigInteger dhQ, final DHPrivateKey serverKey) {
        // The received value is rebuilt into a public key with the given group parameters before
        // agreement.
        peerPublicKey = DhKeyExchange.generatePublicKey(g, p,
                dhQ, clientPublicValue, jsafeProvider);

        return DhKeyExchange.computeSecret(serverKey,
                peerPublicKey,
                jsafeProvider);
    }

    /**
     * Compute and return the premaster secret.
     * 
     * @param serverKey
     *            the Server DH public key
     * 
     * @return the computed secret
     */
    public byte[] computeSharedSecret(final DHPublicKey serverKey) {
        // This works only on an instance built by a generating constructor; otherwise
        // keyPairGenerator is null.
        this.peerPublicKey = serverKey;
        return DhKeyExchange.computeSecret(keyPairGenerator
                .getPrivateKey(), peerPublicKey, keyPairGenerator.getJce());
    }

    /**
     * @see HandshakeMessage#read(ByteBuffer)
     */
    @Override
    public void read(ByteBuffer buffer) {
        this.readHeader(buffer);
        // An empty body leaves clientPublicValue null, as sent for static DH.
        if (getPrefixLength() > 0) {
            clientPublicValue = MessageCodec.readVector16(buffer);
        }
        debugPrint(true);
    }

    byte[] getClientPublicValue() {
        // Null when the received body was empty.
        return clientPublicValue;
    }
}
