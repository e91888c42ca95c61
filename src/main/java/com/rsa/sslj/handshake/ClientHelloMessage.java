package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ArrayCopies;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The ClientHello handshake message.
 * <P>
 * Body layout: client version (2 bytes), client random (32 bytes), session ID
 * length (1 byte) and session ID, cipher suites length (2 bytes) and cipher
 * suites (2 bytes each), compression methods length (1 byte) and methods,
 * and optionally the extensions length (2 bytes) and extensions.
 */
public class ClientHelloMessage extends HelloMessage {

    /** Matches values that are IP addresses rather than host names. */
    private static final Pattern EXTENSION_NAME_PATTERN = Pattern
    .compile(".*:.*|^[0-9.]*$");

    /** The extensions of this client hello. */
    private byte[] extensionBytes;

    /** Client protocol version. */
    private int clientVersion;

    /** The list of cipher suites. */
    private List cipherSuites;
    
    /** Whether the received cipher suites contained the renegotiation SCSV. */
    private boolean hasScsvCipher;
    
    /** The mode in which suite B is supposed to be active. */
    private SuiteBMode suiteBMode;

    /** Default Constructor. */
    public ClientHelloMessage() {
        // Empty
    }

    /**
     * Creates an instance of ClientHelloMessage which is meant to write some
     * information on the wire.
     * 
     * @param clientVersion
     *            the client protocol version built.
     * @param clientRandom
     *            the client random built.
     * @param sessionId
     *            the client sessionId used in case of resuming.
     * @param cipherSuites
     *            the supported ciphers by the client.
     * @param hostname
     *            the hostname.
     * @param suiteBMode
     *            Suite B Mode.
     * @param previousFinished
     *            the previous finished data, empty for an initial handshake.
     */
    public ClientHelloMessage(final int clientVersion,
            final byte[] clientRandom, final byte[] sessionId,
            final List cipherSuites,
            final String hostname,
            final SuiteBMode suiteBMode,
            final byte[] previousFinished) {

        // The random and session ID are copied, so later changes by the caller do not alter the
        // encoded message.
        this.clientVersion = clientVersion;
        this.clientRandom = ArrayCopies.copy(clientRandom);
        this.sessionId = ArrayCopies.copy(sessionId);
        this.suiteBMode = suiteBMode;
        // previousFinished must not be null; an empty array marks an initial handshake.
        if (previousFinished.length > 0) {
            // The renegotiation_info extension is sent instead of the SCSV.
            this.cipherSuites = cipherSuites; // no SCSV during secure reneg
        } else {
            // Add the fake Cipher Suite SCSV to cipher suites.
            this.cipherSuites = new ArrayList(
                    cipherSuites);
            // The SCSV goes into a copy, so the caller's list never contains it.
            this.cipherSuites.add(CipherSuite2.RENEGO_PROTECTION_SUITE);
        }

        // Build extension data
        int extLen = buildExtensions(hostname, previousFinished);
        // Client version: 2 bytes
        // Client random: 32 bytes
        // Session ID length: 1 byte, plus the session ID.
        // Cipher suites length: 2 bytes
        // Compression methods length: 1 byte
        // Compression method: 1 byte
        int msgBodyLen = 2 + 32 + 1 + sessionId.length + 2 + 1 + 1;

        // Each suite takes 2 bytes. For example, with no session ID, 10 suites plus the SCSV and
        // no extensions: 2+32+1+0+2+1+1 + 22 = 61.
        msgBodyLen += 2 * this.cipherSuites.size();
        // extLen already includes the 2-byte length field, or is 0 when there are no extensions.
        msgBodyLen += extLen;

        setLength(msgBodyLen);
    }

    /**
     * Build the extensions
     * @param hostname
     *            the hostname for Server Name Indication extension
     * @param previousFinished
     *            for secure renegotiation
     * @return
     *            the length of the extensions including their length field,
     *            or 0 if there are none
     */
    private int buildExtensions(final String hostname, byte[] previousFinished) {
        final List extensions = new ArrayList();

        // Server name indication, only for host names
        if (SslSecurityProperties.isClientSniEnabled() && hostname != null
                && isHostName(hostname)) {

            // SNI is sent only when enabled by property and the name is not an IP literal.
            extensions.add(new ServerNameExtension(hostname));
        }

        if (SslSecurityProperties.isClientTruncatedHmacEnabled()) {
            extensions.add(new EmptyExtension());
        }

        if (SslSecurityProperties.hasMaxFragmentLength()) {
            extensions.add(new MaxFragmentLengthExtension(SslSecurityProperties
                    .getMaxFragmentLength()));
        }

        if (CipherSuite2.hasSpecialSuite(this.cipherSuites)) {
            extensions.add(new EcPointFormatsExtension());
            extensions.add(new EllipticCurvesExtension(
                    this.suiteBMode));
        }

        // This extension is added only when the offered version is TLS 1.2 or later.
        if (clientVersion >= ProtocolVersion.TLS_V1_2.getCode()) {
            extensions.add(new SignatureAlgorithmsExtension(
                    this.suiteBMode));
        }

        // A renegotiation carries the previous verify data here instead of the SCSV.
        if (previousFinished.length > 0) {
            // Copy the previous Client and Server Finished in an extension
            final HelloExtension finishedExtension = new RenegotiationInfoExtension(
                    previousFinished);
            extensions.add(finishedExtension);
        }

        int extLen = 0;
        // With no extensions, extensionBytes stays null and write omits the extensions block
        // entirely.
        if (!extensions.isEmpty()) {
            // - Compute extension length (not including extension length
            // field)
            final Iterator extensionsIterator = extensions.iterator();
            while (extensionsIterator.hasNext()) {
                final HelloExtension extension = (HelloExtension) extensionsIterator
                        .next();
                // The sum must equal the total length of the getData() arrays. A longer array
                // overflows the buffer; a shorter one leaves trailing zero bytes.
                extLen += extension.getDataLength();
            }

            // - Write extensions
            byte[] dataArray = new byte[extLen];
            ByteBuffer bbuf = ByteBuffer.wrap(dataArray);
            final Iterator extensionsIterator2 = extensions.iterator();
            while (extensionsIterator2.hasNext()) {
                final HelloExtension extension = (HelloExtension) extensionsIterator2
                        .next();
                bbuf.put(extension.getData());
            }
            // array() returns dataArray itself; no copy is made.
            extensionBytes = bbuf.array();
            // Add the extension length field
            extLen += 2;
        }
        return extLen;
    }

    private boolean isHostName(final String hostname) {
        // A string with a colon, or one made only of digits and dots, is treated as an IP address
        // and not as a host name.
        return !EXTENSION_NAME_PATTERN.matcher(hostname).matches();
    }

    /**
     * @see HandshakeMessage#write(ByteBuffer)
     */
    @Override
    public void write(ByteBuffer buffer) {
        this.writeHeader(buffer);

        MessageCodec.writeUint16(buffer, clientVersion);

        buffer.put(clientRandom);

        // Write the session ID length.
        buffer.put((byte) sessionId.length);

        // Write the sessionID
        buffer.put(sessionId);

        byte[] cipherList = CipherSuite2
                .toWireBytes(cipherSuites);
        // The length field counts bytes, not suites.
        MessageCodec.writeUint16(buffer, cipherList.length);
        buffer.put(cipherList);

        // Compression header and value
        buffer.put((byte) 1);
        // Together with the count byte written just before, this offers only the null compression
        // method (0).
        buffer.put((byte) 0);
        
        if (extensionBytes != null) {
            // The 2-byte length written here is the 2 that buildExtensions added to extLen.
            MessageCodec.writeVector16(buffer, extensionBytes);
        }
    }

    /**
     * @see HandshakeMessage#debugPrint(boolean)
     */
    @Override
    public void debugPrint(boolean incoming) {

        if (Debug.isVerbose()) {
            Debug.println((incoming ? "***READ " : "***WRITE ") + "ClientHelloMessage");

            Debug.println("ProtocolVersion: "
                    + ProtocolVersion.fromCode(clientVersion));

            Debug.println("Client Random", clientRandom, true);
            Debug.println("Session ID", sessionId, true);
            Debug.println("Cipher Suites:");
            Debug.println(cipherSuites.toArray());
            if (extensionBytes != null) {
                Debug.println("Extensions", extensionBytes, true);
            }
        }
    }

    /**
     * Reads cipher suite, compression and extension  data.
     * 
     * @param buffer
     *            the bytes to read from.
     */
    @Override
    public void read(ByteBuffer buffer) {
        this.readHeader(buffer);

        // read clientVersion
        clientVersion = MessageCodec.readUint16(buffer);

        clientRandom = new byte[32];
        buffer.get(clientRandom, 0, 32);

        // A session ID holds at most 32 bytes, so a single byte carries its length.
        int sidLen = buffer.get() & 0xFF;
        sessionId = new byte[sidLen];
        buffer.get(sessionId, 0, sidLen);

        // The length is in bytes; for example 0x0016 is 22 bytes, which is 11 suites.
        int count = MessageCodec.readUint16(buffer) / 2;
        byte[] suitebuffer = new byte[2];
        List ciphers = new ArrayList(count);
        CipherSuite2 cipher;
        for (int i = 0; i < count; i++) {
            buffer.get(suitebuffer);
            cipher = CipherSuite2.getById(suitebuffer);
            // Unknown suites are dropped; the SCSV is kept only as a flag and never as a suite.
            if (cipher != null) {
                if (cipher == CipherSuite2.RENEGO_PROTECTION_SUITE) {
                    hasScsvCipher = true;
                } else {
                    ciphers.add(cipher);
                }
            } else if (Debug.isVerbose()) {
                Debug.println(
                        "Filtering out unknown cipher suite:", suitebuffer, true);
            }
        }
        cipherSuites = ciphers;

        int compLen = buffer.get() & 0xFF;
        byte[] compbuffer = new byte[compLen];
        // Compression methods are read past and not kept.
        buffer.get(compbuffer, 0, compLen);
        // Extensions are parsed only when bytes remain after the compression methods.
        if (buffer.hasRemaining()) {
            // Read the extension bytes.
            parseExtensions(buffer);
        }

        debugPrint(true);
    }

    /**
     * Returns the cipher suites.
     * 
     * @return List The list of cipher suites.
     */
    List getCipherSuites() {
        return cipherSuites;
    }

    /**
     * @see HandshakeMessage#getMessageType()
     */
    @Override
    public int getMessageType() {
        // Handshake type 1 is client_hello.
        return 1;
    }

    /**
     * Returns the client protocol version.
     * 
     * @return int The client protocol version.
     */
    public int getClientVersion() {
        return clientVersion;
    }

    public boolean hasScsv() {
        // This is meaningful only on a message built by read.
        return hasScsvCipher;
    }
}
