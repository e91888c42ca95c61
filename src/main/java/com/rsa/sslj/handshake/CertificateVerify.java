package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the CertificateVerify message:
 * digitally signed struct {
 *         select(SignatureAlgorithm) {
                case anonymous: struct { };
                case rsa:
struct {
opaque md5_hash[16];
opaque sha_hash[20];
} handshake_messages;
case dsa:
case ecdsa:
opaque sha_hash[20];
};
} Signature;
*/
public class CertificateVerify extends HandshakeMessage {
    /**
     * Decides the hashing path in updateSignature and whether the two algorithm bytes appear on
     * the wire.
     */
    private ProtocolVersion version;
    private SignatureScheme algorithm;
    private byte[] signature;

    /**
     * Creates a placeholder instance
     */
    CertificateVerify(ProtocolVersion version) {
        this.version = version;
    }

    /**
     * Constructs and initializes a new instance with the computed signature
     * value
     *
     * @param  privateKey                    the private key for signing
     * @param  random                        the source of randomness
     * @param  handshakeMessages             the data to compute the hash from
     * @param  version                       the protocol version to use
     * @param  masterSecret                  the computed master secret
     * @param  algorithm                     the negotiated
     *                                       SignatureHashAlgorithm
     * @param  jce                           a reference to the Jsafe provider
     * @param  parameterSpecs        the parameters to use for RSA and DSA
     *                               signatures when the key requires them
     *
      * @exception  InvalidAlgorithmParameterException
     *                   if the signature parameters are rejected
     * @exception  InvalidKeyException   if the private key is invalid
     * @exception  NoSuchAlgorithmException
     *                                   if the Signature implements does
     *                                   not exist
     * @exception  SignatureException    if calculating the signature failed
     *
     * @see       Signature
     * @see       SecureRandom
     */
    CertificateVerify(PrivateKey privateKey,
                      SecureRandom random,
                      byte[] handshakeMessages,
                      ProtocolVersion version,
                      byte[] masterSecret,
                      SignatureScheme algorithm,
                      JsafeJCE jce,
                      AlgorithmParameterSpec[] parameterSpecs)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
               NoSuchAlgorithmException, SignatureException {
        String keyAlgorithm = privateKey.getAlgorithm();
        Signature sig = null;
        boolean useParameter = false;
        this.algorithm = algorithm;
        this.version = version;
        if (keyAlgorithm.equals("RSA")) {
            useParameter = com.rsa.jsse.engine.util.KeyUtil.isPkcs11RsaKey(privateKey);
            // Before TLS 1.2, RSA uses the legacy signature over the combined MD5 and SHA-1 data.
            // From 1.2 on, the negotiated scheme picks the hash.
            if (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
                sig = SignatureFactory.createRawRsaSignature(jce,
                    useParameter);
            } else {
                // A key that needs a signature parameter has no TLS 1.2 path here, so the
                // handshake stops with an error.
                if (useParameter) {
                    throw new SslErrorException(
                        "PKCS11 not supported for TLSv1.2",
                        47);
                }
                sig = SignatureFactory.createRsaSignature(this.algorithm, jce);
            }
        } else {
            // Any key other than RSA or DSA is signed as ECDSA.
            if (keyAlgorithm.equals("DSA")) {
                useParameter = com.rsa.jsse.engine.util.KeyUtil.isPkcs11DsaKey(privateKey);
                sig = SignatureFactory.createDsaSignature(this.algorithm, jce,
                    useParameter);
            } else {
                sig = SignatureFactory.createEcdsaSignature(this.algorithm, jce);
            }
        }
        // parameterSpecs must hold at least one entry whenever the key needs a parameter; only the
        // first entry is used.
        if (useParameter) {
            sig.setParameter(parameterSpecs[0]);
        }
        // Must come before updateSignature, because Signature rejects update before initSign.
        sig.initSign(privateKey, random);
        updateSignature(jce, handshakeMessages, masterSecret, sig,
            keyAlgorithm);
        signature = sig.sign();
        // Example: with a scheme and a 256-byte signature, len = 2 + 2 + 256 = 260.
        int len = 0;
        if (this.algorithm != null) {
            len += 2;
        }
        len += 2; // for length of signature.
        // ^ UINT8, ^ UINT8, ^ UINT16, actual bytes in signature
        len += signature.length;
        setLength(len);
    }
    /**
     * Updates the signature with the Handshake messages using the
     * version-specific mechanism it requires.
     * @param jce                         a reference to the Jsafe provider
     * @param handshakeMessages           the handshake messages to sign
     * @param masterSecret                the master key
     * @param sig                         the library signature
     * @param keyAlgorithm                "RSA"/"DSA"
     * @exception NoSuchAlgorithmException thrown by JSafeJCE library
     * @exception SignatureException       thrown by Signature
     */
    private void updateSignature(JsafeJCE jce,
                                 byte [] handshakeMessages,
                                 byte[] masterSecret,
                                 Signature sig,
                                 String keyAlgorithm)
        throws NoSuchAlgorithmException, SignatureException {

        // Signer and verifier both run this method, so any change must keep both sides producing
        // the same input. From TLS 1.2 the raw messages are fed in and the signature's own hash
        // applies.
        if (version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
            sig.update(handshakeMessages);
            return;
        }
        MessageDigest md5MessageDigest =
            MessageDigest.getInstance("MD5", jce);
        MessageDigest sha1MessageDigest =
            MessageDigest.getInstance("SHA1", jce);

        md5MessageDigest.update(handshakeMessages);
        sha1MessageDigest.update(handshakeMessages);
        // In TLS 1.0 and 1.1, RSA signs the MD5 and SHA-1 digests together, while DSA and ECDSA
        // sign the messages and hash them internally.
        if (version.compareTo(ProtocolVersion.TLS_V1) >= 0) {
            if (keyAlgorithm.equals("RSA")) {
                sig.update(
                    HandshakeDigest.combineDigests(md5MessageDigest,
                                             sha1MessageDigest));
            } else {
                sig.update(handshakeMessages);
            }
        } else {
            // Below TLS 1.0, the inner hash covers the messages, then the master secret, then the
            // inner pad.
            md5MessageDigest.update(masterSecret);
            sha1MessageDigest.update(masterSecret);

            md5MessageDigest.update(HandshakeDigest.md5InnerPad);
            sha1MessageDigest.update(HandshakeDigest.sha1InnerPad);

            // digest() also resets each MessageDigest, which lets the outer hash below reuse the
            // same objects.
            byte[] tempDigest1 = md5MessageDigest.digest();
            byte[] tempDigest2 = sha1MessageDigest.digest();
            // The outer hash covers the master secret, the outer pad and the inner digest, and the
            // RSA path computes both hashes itself.
            if (keyAlgorithm.equals("RSA")) {
                md5MessageDigest.update(masterSecret);
                sha1MessageDigest.update(masterSecret);
                md5MessageDigest.update(HandshakeDigest.md5OuterPad);
                sha1MessageDigest.update(HandshakeDigest.sha1OuterPad);
                md5MessageDigest.update(tempDigest1);
                sha1MessageDigest.update(tempDigest2);
                sig.update(
                    HandshakeDigest.combineDigests(md5MessageDigest,
                                             sha1MessageDigest));
            } else {
                // For DSA and ECDSA, the signature's own hash computes the outer SHA-1, so only
                // SHA-1 material is fed in and the MD5 inner digest goes unused.
                sig.update(masterSecret);
                sig.update(HandshakeDigest.sha1OuterPad);
                sig.update(tempDigest2);
            }
        }
    }

    /**
     * Writes the message body to the supplied buffer
     *
     * @param  buf       the buffer to write the message to
     */
    @Override
    public void write(ByteBuffer buf) {
        writeHeader(buf);
        // Algorithm bytes are written only from TLS 1.2, in the same order readBody reads them.
        if (version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
            buf.put(algorithm.getSignatureCode());
            buf.put(algorithm.getHashCode());
        }
        MessageCodec.writeVector16(buf, signature);
    }

    /**
     * Display the certificate verify message.
     * @param read true if we are reading a message; otherwise false.
     */
    @Override
    public void debugPrint(boolean read) {
        if (Debug.isVerbose()) {
            String sdirection = (read) ? "***READ " : "***WRITE ";
            Debug.println(sdirection + "CertificateVerify");
            if (algorithm != null) {
                Debug.println("SignatureHashAlgorithm: " + algorithm.toString());
            }
            Debug.println("Signature bytes", signature, true);
        }
    }

    /**
     * Verifies the client's signature over the Handshake messages
     * @param  publicKey                     the public key to use for
     *                                       verification
     * @param  jce                           a reference to the Jsafe
     *                                       provider
     * @param  handshakeMessages             the data to compute the hash from
     *
     * @param  masterSecret                  the master secret
     * @return                               true if this signature matches
     *                                       the locally-computed signature
     *
     * @exception  InvalidKeyException   if the private key is invalid
     * @exception  NoSuchAlgorithmException
     *                                   if the Signature implements does
     *                                   not exist
     * @exception  SignatureException    if verifying the signature failed
    */
   public boolean verifySignature(
        PublicKey publicKey, JsafeJCE jce, byte[] handshakeMessages,
        byte[] masterSecret)
        throws InvalidKeyException, NoSuchAlgorithmException,
               SignatureException {
       Signature verifier = null;
       String keyAlgorithm = publicKey.getAlgorithm();
       if (keyAlgorithm.equals("RSA")) {
           // This must mirror the constructor's choice of signature for the same key type and
           // version. Parameters are never set here.
           if (version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
               verifier = SignatureFactory.createRawRsaSignature(jce,false);
           } else {
               verifier = SignatureFactory.createRsaSignature(algorithm, jce);
           }
       } else if (keyAlgorithm.equals("DSA")) {
           verifier = SignatureFactory.createDsaSignature(algorithm, jce, false);
       } else { // ECDSA
           verifier = SignatureFactory.createEcdsaSignature(algorithm, jce);
       }
       verifier.initVerify(publicKey);
       updateSignature(jce, handshakeMessages, masterSecret, verifier,
           keyAlgorithm);
       return verifier.verify(signature);
   }

   /**
    * Reads the message body from the supplied buffer
    *
    * @param  buf                      the buffer to parse the message body
    *
    */
   @Override
   public void read(ByteBuffer buf) {
       readHeader(buf);
       if (version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
           // Java evaluates arguments left to right, so the first wire byte becomes the first
           // argument.
           algorithm = SignatureScheme.fromCodes(buf.get(), buf.get());
       }
       // Below TLS 1.2, algorithm stays as it was set (null for a placeholder), and only the
       // signature vector follows.
       signature = MessageCodec.readVector16(buf);
       debugPrint(true);
   }

    /**
     * Returns the signature bytes
     *
     * @return    the signature bytes
     */
    byte[] getSignature() {
        return signature;
    }

    /**
     * Gets the type of handshake block this class represents.
     *
     * @return the message type
     *
     * @see       HandshakeMessage
     */
    @Override
    public int getMessageType() {
        return 15;
    }

}
