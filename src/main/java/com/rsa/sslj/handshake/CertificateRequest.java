package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * This class implements the CertificateRequest message:
 * struct {
 * ClientCertificateType certificate_types<1..2^8-1>;
 * SignatureAndHashAlgorithm
 * supported_signature_algorithms<2^16-1>;
 * DistinguishedName certificate_authorities<3..2^16-1>;
 * } CertificateRequest;
 */
public class CertificateRequest extends HandshakeMessage {
    /**
     * Set by the placeholder constructor, or forced to TLS 1.2 when signature schemes are given;
     * readBody uses it to decide whether the scheme vector is present.
     */
    private int protocolVersion;
    private byte[] certificateTypes;
    /**
     * Wire form of the authorities list: each entry is a two-byte big-endian length followed by
     * the encoded subject name, with no outer length.
     */
    private byte[] authoritiesEncoded;
    private Principal[] authorities;
    private SignatureScheme[] signatureAlgorithms;
    private byte[] signatureAlgorithmsEncoded;

    /**
     * Creates a placeholder instance for receiving an incoming message.
     * @param protocolVersion the negotiated protocol version
     */
    CertificateRequest(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Constructs this message and initializes its data.
     * @param certificateTypes a list of the types of certificates that we
     *                         will accept
     * @param authorities a list of the CA certificates we will accept
     * @param signatureAlgorithms the list of SignatureHashAlgorithms that
     *                            we support for TLS versions starting with 1.2
     */
    CertificateRequest(byte[] certificateTypes,
                       X509Certificate[] authorities,
                       SignatureScheme[] signatureAlgorithms) {
        this.certificateTypes = certificateTypes;
        // The first pass sizes the buffer so the names can be copied in place. For example, names
        // of 100 and 150 bytes give 2 + 100 + 2 + 150 = 254. Both arguments must be non-null, and
        // an empty authorities array yields an empty list.
        int lenAuths = 0;
        for (int i = 0; i < authorities.length; i++) {
            lenAuths += 2;
            lenAuths +=
                authorities[i].getSubjectX500Principal().getEncoded().length;
        }
        authoritiesEncoded = new byte[lenAuths];
        this.authorities = new Principal[authorities.length];
        int off = 0;
        for (int i = 0; i < authorities.length; i++) {
            this.authorities[i] =
                authorities[i].getSubjectX500Principal();
            byte[] pencoded =
                ((X500Principal)this.authorities[i]).getEncoded();
            // High byte first, then low byte, which is the two-byte length parseAuthorities reads
            // back.
            authoritiesEncoded[off] = (byte)(pencoded.length >> 8);
            authoritiesEncoded[off + 1] = (byte)(pencoded.length);
            off += 2;
            System.arraycopy(pencoded, 0, authoritiesEncoded, off, 
                pencoded.length);
            off += pencoded.length;
        }
        // Null signature schemes leave protocolVersion untouched and leave the scheme vector out
        // of the body.
        if (signatureAlgorithms != null) {
            // if we pass in signature hash algorithms we assume TLS
            // version 1.2 or later
            this.protocolVersion = ProtocolVersion.TLS_V1_2.getCode();
            this.signatureAlgorithms = signatureAlgorithms;
        }
        // Example: 3 type codes and 254 authority bytes give 3 + 1 + 2 + 254 = 260. Adding 4
        // schemes adds 4 * 2 + 2 = 10, for 270.
        int len = this.certificateTypes.length   // total length
                + 1 // 1 byte length field for certificateTypes bytes
                + 2 // 2 byte length field for authoritiesEncoded bytes
                + authoritiesEncoded.length;
        if (this.signatureAlgorithms != null) {
            len += this.signatureAlgorithms.length * 2 + 2;
            signatureAlgorithmsEncoded =
                SignatureScheme.toBytes(this.signatureAlgorithms);
        }
        setLength(len);
    }

    /**
     * Parse a series of Certificate Authorities DN's
     * @param authorities the data received off the wire for this extension
     * @return A list of CA subject names represented by the authorities data
     */
    private static Principal[] parseAuthorities(byte[] authorities) {

        /*
         * Each entry is a 2 byte length followed by an encoded X.500 name;
         * entries that cannot be decoded are skipped.
         */
        List parsedAuths = new ArrayList();
        int len;
        // p advances by two inside the body and by the entry length in the update, so a skipped
        // entry still moves past its bytes. Empty input returns an empty array.
        for (int p = 0; p < authorities.length; p += len) {
            // Fewer than two bytes left cannot hold a length field.
            if (authorities.length - p < 2) {
                throw new SslErrorException(
                    "CertificateRequest authority length is truncated", 50);
            }
            len = MessageCodec.readUint16(authorities, p);
            p += 2;
            if (len > authorities.length - p) {
                throw new SslErrorException(
                    "CertificateRequest authority exceeds message data", 50);
            }
            byte [] encoded = new byte[len];
            System.arraycopy(authorities, p, encoded, 0, len);
            try {
                X500Principal prin = new X500Principal(encoded);
                parsedAuths.add(prin);
            } catch (IllegalArgumentException e) {
                // A name that X500Principal rejects is dropped, so the result can hold fewer names
                // than there are entries on the wire.
                continue;
            }
        }
        return (Principal[]) parsedAuths.toArray(new Principal[0]);
    }

    /**
     * Writes the message body to the supplied buffer
     *
     * @param  buf       the buffer to write the message to
     */
    @Override
    public void write(ByteBuffer buf) {
        writeHeader(buf);
        // The count is written as one byte, so certificateTypes must hold at most 255 codes.
        buf.put((byte)certificateTypes.length);
        buf.put(certificateTypes, 0, certificateTypes.length);
        // The scheme vector sits between the types and the authorities, the same order readBody
        // expects.
        if (signatureAlgorithms != null) {
            MessageCodec.writeUint16(buf, signatureAlgorithmsEncoded.length);
            buf.put(signatureAlgorithmsEncoded, 0,
                signatureAlgorithmsEncoded.length);
        }
        MessageCodec.writeUint16(buf, authoritiesEncoded.length);
        buf.put(authoritiesEncoded, 0, authoritiesEncoded.length);
    }

    @Override
    public void debugPrint(boolean read) {
        if (Debug.isVerbose()) {
            String sdirection = (read) ? "***READ " : "***WRITE ";
            Debug.println(sdirection + "CertificateRequest");
            Debug.println("Certificate Types: ");
            Debug.println(
                ClientCertificateType.fromCodes(certificateTypes));
            Debug.println("Certificate Authorties: ");
            Debug.println(authorities);
            if (protocolVersion >= ProtocolVersion.TLS_V1_2.getCode()) {
                Debug.println(
                    "Supported signature and hash algorithms: ");
                Debug.println(signatureAlgorithms);
            }
        }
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
        // Every read is preceded by checkRemaining, so a short message raises SslErrorException
        // instead of BufferUnderflowException.
        checkRemaining(buf, 1);
        // Masked so that a count byte of 200 reads as 200, not -56.
        int len = buf.get() & 0xFF;
        checkRemaining(buf, len);
        certificateTypes = new byte[len];
        buf.get(certificateTypes, 0, len);
        // Only TLS 1.2 and later carry the scheme vector, so protocolVersion must be set before
        // this is called.
        if (protocolVersion >= ProtocolVersion.TLS_V1_2.getCode()) {
            checkRemaining(buf, 2);
            int sigLen = MessageCodec.readUint16(buf);
            checkRemaining(buf, sigLen);
            signatureAlgorithmsEncoded = new byte[sigLen];
            buf.get(signatureAlgorithmsEncoded);
            signatureAlgorithms =
                SignatureScheme.parse(signatureAlgorithmsEncoded);
        }
        checkRemaining(buf, 2);
        len = MessageCodec.readUint16(buf);
        checkRemaining(buf, len);
        authoritiesEncoded = new byte[len];
        buf.get(authoritiesEncoded, 0, len);
        // The raw bytes are kept alongside the parsed names, which may be fewer if some fail to
        // decode.
        authorities = parseAuthorities(authoritiesEncoded);
        debugPrint(true);
    }

    private static void checkRemaining(ByteBuffer buf, int len) {
        if (len > buf.remaining()) {
            throw new SslErrorException(
                "CertificateRequest message is truncated", 50);
        }
    }

    /**
     * Returns a byte array of the acceptable certificate types in the
     * request. The codes are described in the ClientCertificateType class.
     *
     * @return  certificateTypes           The certificate types.
     */
    byte[] getCertificateTypes() {
        return certificateTypes;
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
        return 13;
    }
    /**
     * Returns the list of signature and hash algorithms in this request.
     * @return the signature and hash algorithms in this class.
     */
    SignatureScheme[] getSignatureAlgorithms() {
        return signatureAlgorithms;
    }

    /**
     * Returns a list of X.500 DN's of the acceptable CAs.
     * @return  authorities               The acceptable CAs.
     */
    Principal[] getAuthorities() {
        return authorities;
    }

}
