package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Record layer and connection state of an SSL engine.
 *
 */
final class SSLRecordEngine implements RecordLayer {
    public static final int MAX_PLAINTEXT_SIZE = 16384;
    public static final int HEADER_SIZE = 5;
    public static final int MAX_MAC_OVERHEAD = 320;
    public static final int INPUT_BUFFER_SIZE = MAX_PLAINTEXT_SIZE;
    public static final int OUTPUT_BUFFER_SIZE = MAX_PLAINTEXT_SIZE;
    /**
     * 16384 + 320 = 16704 bytes, the largest record body accepted by unwrap.
     */
    public static final int MAX_CIPHERTEXT_SIZE = MAX_PLAINTEXT_SIZE + MAX_MAC_OVERHEAD;
    public static final int MAX_CIPHERTEXT_BUFFER_SIZE = MAX_CIPHERTEXT_SIZE;
    /**
     * 5 + 16704 = 16709 bytes; wrap refuses destinations with less room than this.
     */
    public static final int MAX_PACKET_SIZE = HEADER_SIZE + MAX_CIPHERTEXT_SIZE;

    private static final String UNRECOGNIZED_MESSAGE_TEXT = "Unrecognized SSL message, plaintext connection?";

    /**
     * Counts tasks handed out by getDelegatedTask that have not finished; changed only under the
     * monitor.
     */
    private int pendingTaskCount;
    /**
     * Set by a failed delegated task; getEngineStatus then reports NEED_WRAP so the next wrap
     * rethrows it, once.
     */
    private Throwable pendingFailure;

    private ChannelState connection;

    private int outboundContentType;

    private ByteBuffer lastQueued;

    private String peerHost;
    private int peerPort = -1;
    private boolean clientModeSet;
    private boolean clientMode;
    private boolean handshakeRecordSeen = false;

    private byte[] seedMaterial = null;

    private ProtocolVersion protocolVersion;

    private boolean appDataEnabled = false;
    private boolean closeSent;
    private boolean inboundClosed;
    private boolean closeNotified;

    private boolean handshakeMode = true;
    private boolean renegotiationEnabled = SslSecurityProperties.isRenegotiationEnabled();
    private ScatteringCipher readCipher = new PlaintextDecrypter();
    private GatheringCipher writeCipher = new PlaintextCodec();

    private final LinkedList delegatedTasks = new LinkedList();
    private int maxFragmentSize = MAX_PLAINTEXT_SIZE;
    private final LinkedList outboundQueue = new LinkedList();
    /**
     * Capacity stays 16384; setMaxFragmentSize only lowers the limit.
     */
    private final ByteBuffer outboundBuffer = ByteBuffer.allocate(maxFragmentSize);
    /**
     * One alert byte carried over from an odd-length alert record, or -1 when none is held.
     */
    private int pendingInboundByte = -1;
    private final ByteBuffer[] unwrapDstArray = new ByteBuffer[1];
    private final ByteBuffer[] wrapSrcArray = new ByteBuffer[1];
    private final BaseSSLContext context;
    private final FIPS140Mode fipsMode;
    private final SuiteBMode suiteBMode;
    private final AccessControlContext accessContext;

    private List protocolVersions;
    private List cipherSuites;
    private boolean sessionCreation;
    private boolean needClientAuth;
    private boolean wantClientAuth;

    // Connection injected by tests
    private ChannelState injectedConnection;

    SSLRecordEngine(BaseSSLContext context) {
        this.context = context;
        this.fipsMode = context.getConfig().fipsMode;
        this.suiteBMode = context.getConfig().suiteBMode;
        // Captured at construction; delegated tasks run under this context.
        this.accessContext = AccessController.getContext();
        this.protocolVersions = ProtocolVersion.getAllowedVersions(this.fipsMode, this.suiteBMode);
        this.cipherSuites = CipherSuite2.getSupportedSuites(this.fipsMode, this.suiteBMode);
        this.sessionCreation = true;
        this.needClientAuth = false;
        this.wantClientAuth = false;
    }

    // Constructor used by tests to inject a handshaker
    SSLRecordEngine(BaseSSLContext context, ChannelState testConnection) {
        this(context);
        this.injectedConnection = testConnection;
    }

    /**
     * Flushes the data in the output buffer into a queued record, adding an
     * SSL record header and applying encryption if necessary.
     */
    private void flushOutbound() {
        // An empty buffer produces no record, so repeated calls are harmless.
        if (outboundBuffer.position() > 0) {
            ByteBuffer dst = allocatePacket();

            // CONTENT TYPE
            dst.put((byte) outboundContentType);

            // PROTOCOL MAJOR & MINOR
            ProtocolVersion preferredVersion =
                    protocolVersion != null ? protocolVersion : (ProtocolVersion) protocolVersions.get(0);
            dst.putShort((short) preferredVersion.getCode());

            // Reserve space for record length
            dst.putShort((short) 0);

            // Protect the data if needed
            ((Buffer) outboundBuffer).flip();
            // Restoring the limit to maxFragmentSize and rewinding empties the buffer for the next
            // fragment while keeping the fragment limit, which clear() would reset to 16384.
            writeCipher.encryptInto(outboundContentType, outboundBuffer, dst);
            ((Buffer) outboundBuffer).limit(this.maxFragmentSize);
            ((Buffer) outboundBuffer).rewind();

            // Write in the content length
            dst.putShort(3, (short) (dst.position() - HEADER_SIZE));

            ((Buffer) dst).flip();
            outboundQueue.addLast(dst);
        }
    }

    /**
     * Allocates a buffer large enough for one record of maximal size.
     */
    private ByteBuffer allocatePacket() {

        // Every record gets its own 16709-byte buffer whatever its payload size.
        return ByteBuffer.allocate(MAX_PACKET_SIZE);

    }

    private void invalidateSession() {
        SSLSession session = connection.getConnectionInfo();
        if (session != null) {
            session.invalidate();
        }
    }

    /**
     * Set the exception that occurred.  This will be thrown by wrap() before proceeding
     * with sending the next handshake message or application data.
     *
     * @param cause The exception that occured.
     */
    private synchronized void setFailure(Throwable cause) {
        pendingFailure = cause;
    }

    /**
     * Processes the supplied alert data.
     *
     * @param data The ByteBuffer containing the alert data
     * @return True if the alert was a valid close notify.
     */
    private boolean processAlert(ByteBuffer data) throws SSLException {
        // A byte held from an odd-length alert record is joined with this one, so records of 3 and
        // then 1 byte give two full alerts.
        if (pendingInboundByte != -1) {
            ByteBuffer newData = ByteBuffer.allocate(data.remaining() + 1);
            newData.put((byte) pendingInboundByte);
            pendingInboundByte = -1;
            newData.put(data);
            ((Buffer) newData).flip();
            data = newData;
        }

        // Each alert is two bytes, level then description; several alerts in one record are
        // handled in order until a close_notify or a failure ends the loop.
        while (data.remaining() >= 2) {
            int level = data.get() & 0xff;
            int description = data.get() & 0xff;

            if (Debug.isPacket()) {
                Debug.println(new StringBuilder("***READ Alert ").append((level == 2
                        ? "Fatal"
                        : "Warning"))
                        .append(", ")
                        .append(ErrorMessages.getMessage(description)).toString());
            }

            // Notify the handshaker of the received alert
            connection.processAlert(level, description);

            // Ignore the warnings close_notify (0), no_certificate (41) and
            // no_renegotiation (100); close_notify closes the connection.
            if ((level == 1) && ((description == 0)
                    || (description == 41) || (description == 100))) {
                // Any bytes after a close_notify are discarded.
                if (description == 0) {
                    ((Buffer) data).position(data.limit());
                    closeNotified = true;
                    // Answers with our own close_notify unless one was already sent, then wipes
                    // the key material.
                    sendCloseNotify();
                    clearSensitiveData();
                    return true;
                }
            } else {
                // We assume all other alerts signal a failure.
                invalidateSession();

                if (level == 2) {
                    // After a fatal alert no more messages may be sent,
                    // so both directions are closed.
                    closeNotified = true;
                    inboundClosed = true;
                    closeSent = true;
                    clearSensitiveData();
                } else {
                    // Any other warning alert is answered with a fatal alert.
                    sendAlert(2, 0);
                }
                // For a warning, the fatal alert queued above is emitted by a later wrap; after a
                // fatal alert nothing more is sent.
                throw new SSLException(((level == 2) ? "Fatal" : "Warning") + " Alert received: "
                        + ErrorMessages.getMessage(description));
            }
        }

        // Keep a partial alert byte for the next record.
        if (data.hasRemaining()) {
            // Stored unsigned, so -1 always means no byte is held.
            pendingInboundByte = data.get() & 0xff;
        }

        return false;
    }

    /**
     * Queue the provided data for sending, splitting it into records of at
     * most the maximum fragment size.
     *
     * @param contentType The content type of the data being sent
     * @param data        The data to send
     */
    private void appendRecord(int contentType, ByteBuffer data) {
        // A record carries one content type, so a type change flushes the partial record first.
        if (contentType != outboundContentType) {
            flushOutbound();
        }

        outboundContentType = contentType;
        // The original limit is restored after each slice, so the caller's buffer ends fully
        // consumed.
        int oldLimit = data.limit();

        while (data.hasRemaining()) {
            // With 16000 bytes buffered and a 16384 limit, a 1000-byte message puts 384 bytes in
            // this record and 616 in the next.
            if (data.remaining() > outboundBuffer.remaining()) {
                // Fill as much of the output buffer as possible, leaving future
                // records to be put in their own buffers.
                int dataPosition = data.position();
                ((Buffer) data).limit(dataPosition + outboundBuffer.remaining());
            }

            outboundBuffer.put(data);

            // Restore the data object so its ready for a new round of inserts if needed
            ((Buffer) data).limit(oldLimit);

            if (!outboundBuffer.hasRemaining()) {
                flushOutbound();
            }
        }
    }

    /**
     * Processes an error and issues the appropriate SSL alert.  The provided exception will be
     * thrown after processing by this method.
     *
     * @param error The error to process and throw.
     * @throws SSLException if the alert was processed completely.
     */
    private void fail(Throwable error) throws SSLException {
        // If there was an exception then the handshake has failed,
        // so we need to invalidate the session
        // in all cases.

        invalidateSession();

        // Errors are rethrown unwrapped after a fatal alert with code 80; other throwables are
        // wrapped in an SSLException with the original as cause.
        if (error instanceof Error) {
            // First, send the alert.
            sendAlert(2, 80);

            // If it's an Error, rethrow it as is.
            throw (Error) error;
        }

        // The alert code comes from an SslErrorException, otherwise 80.
        sendAlert(2, (error instanceof SslErrorException) ? ((SslErrorException) error).getErrorCode()
                : 80);

        SSLException ssle = new SSLException(error.getMessage());
        ssle.initCause(error);

        throw ssle;
    }

    /**
     * Checks for an existing connection, creating a new one if necessary.
     *
     * @return True if a connection already existed.
     */
    private boolean ensureConnection() {
        // Returns false when a connection had to be created, in which case its handshake has
        // already begun.
        boolean result = true;

        if (connection == null) {
            result = false;
            connection = createConnection();
            beginHandshake();
        }

        return result;
    }

    /**
     * Must be called while holding the monitor, as wait requires; an interrupt surfaces as a
     * RuntimeException.
     */
    private void awaitTasks() {
        while (pendingTaskCount > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized void taskDone() {
        pendingTaskCount--;
        // Waiters wake only when the last running task finishes.
        if (pendingTaskCount == 0) {
            notifyAll();
        }
    }

    /**
     * Works on a copy; in server mode it also keeps only the context's server suites, and always
     * only suites usable with the enabled protocols.
     */
    private synchronized List negotiableCipherSuites() {
        List list = new ArrayList(cipherSuites);
        if (clientModeSet && !clientMode) {
            list.retainAll(context.getServerSuites());
        }
        list.retainAll(CipherSuite2.getSuitesForLevels(protocolVersions));
        return list;
    }

    /**
     * Creates the handshaker for the current connection, based on client or
     * server mode.
     *
     * @return The handshaker.
     */
    private ChannelState createConnection() {

        // If client/server mode was not explicitly set by the application yet,
        // we cannot proceed.

        if (!clientModeSet) {
            // setClientMode must be called before the first wrap, unwrap or ensureHandshake.
            throw new IllegalStateException("Client/Server mode not yet set.");
        }

        // If we are running tests, we're injecting a handshaker
        // already.  Make sure the client mode is set, since
        // the tests don't know about this yet.

        if (injectedConnection != null) {

            try {
                // Throws a RuntimeException if this class or its public clientMode field cannot be
                // reached.
                Class testHandshakerClass = Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker");

                Field field = testHandshakerClass.getField("clientMode");
                field.setBoolean(injectedConnection, clientMode);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            return injectedConnection;
        }

        // Create the actual handshaker based on client- or server-mode.

        return clientMode
                ? new ClientHandshake(this, context, peerHost, peerPort, seedMaterial)
                : new ServerHandshaker(this, context, peerHost, peerPort, seedMaterial);

    }

    /**
     * Starts a handshake on the current connection with the enabled
     * protocols and cipher suites.
     */
    private void beginHandshake() {
        // In server mode, pass on the client authentication settings.
        if (!clientMode) {
            connection.setFlags(wantClientAuth, needClientAuth);
        }

        // Restrict the cipher suites to those that can be negotiated.
        cipherSuites = negotiableCipherSuites();

        connection.startHandshake(protocolVersions, cipherSuites, sessionCreation);
    }

    synchronized EngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        unwrapDstArray[0] = dst;
        return unwrapBuffers(src, unwrapDstArray, 0, 1);
    }

    synchronized EngineResult unwrapBuffers(ByteBuffer src, ByteBuffer[] dsts, int offset, int len)
            throws SSLException {
        ensureConnection();

        // After a close_notify or a fatal alert nothing more is read and nothing is consumed.
        if (closeNotified) {
            return new EngineResult(EngineResult.Status.CLOSED, EngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }

        // Require room for the largest possible record.
        if (CipherBuffers.totalRemaining(dsts, offset, len) < MAX_CIPHERTEXT_BUFFER_SIZE) {
            return new EngineResult(EngineResult.Status.BUFFER_OVERFLOW, getEngineStatus(), 0, 0);
        }

        boolean underflow = false;
        boolean finished = false;
        int savedLimit = src.limit();

        try {
            // Make sure the whole record header is available.
            if (src.remaining() >= HEADER_SIZE) {
                // Assume it's SSL2 in the case when the first byte is >127.
                if (!clientMode && ((int) src.get(src.position()) & 0xff) >= 128) {
                    throw new SslErrorException("SSLV2ClientHello is not supported", 40);
                } else {
                    // The record length is the unsigned two bytes at offset 3 of the header.
                    int packetSize = (((int) src.getShort(src.position() + 3) & 0xffff));
                    if (src.remaining() < (packetSize + HEADER_SIZE)) {
                        underflow = true;
                    }

                    // This length check also runs when the record is incomplete, so an oversized
                    // header fails at once instead of waiting for up to 65535 bytes.
                    if (packetSize > MAX_CIPHERTEXT_SIZE) {
                        throw new SslErrorException("Ciphertext is too large in received TLS record",
                                22);
                    }
                }
            } else {
                underflow = true;
            }

            if (underflow) {
                return new EngineResult(EngineResult.Status.BUFFER_UNDERFLOW, getEngineStatus(), 0, 0);
            } else {
                int contentType = src.get() & 0xff;
                int protocolCode = src.getShort() & 0xffff;
                int share = src.getShort() & 0xffff;
                // The source limit is narrowed to the end of this record so the cipher cannot read
                // into the next one; the finally block restores it.
                int position = src.position() + share;

                ((Buffer) src).limit(position);

                // Before negotiation only major version 3 is accepted, so 0x0301 passes and 0x0200
                // fails; afterwards the code must match exactly.
                if (protocolVersion == null) {
                    if ((protocolCode & 0xff00) != 0x0300) {
                        throw new SslErrorException("Received record has incorrect protocol major version",
                                70);
                    }
                } else {
                    if (protocolCode != protocolVersion.getCode()) {
                        throw new SslErrorException("Received record has incorrect protocol version",
                                70);
                    }
                }

                int preDecryptionBytes = 5;
                int bytesProduced = 0;
                EngineResult.Status status = EngineResult.Status.OK;

                // 23: application data
                if (contentType == RecordCodec.CONTENT_APPLICATION_DATA) {
                    if (handshakeMode) {
                        throw new SslErrorException(UNRECOGNIZED_MESSAGE_TEXT, 10);
                    }

                    if (Debug.isPacket()) {
                        Debug.println("***READ Application Data");
                    }

                    bytesProduced = readCipher.decryptInto(contentType, src, dsts, offset, len);

                // 21: alert, 20: change cipher spec, 22: handshake
                } else if (contentType == RecordCodec.CONTENT_ALERT || contentType == RecordCodec.CONTENT_CHANGE_CIPHER_SPEC
                        || contentType == RecordCodec.CONTENT_HANDSHAKE) {
                    // Alert, change cipher spec and handshake records wait while a delegated task
                    // runs; the caller must run the tasks and retry, and nothing is reported as
                    // consumed.
                    if (pendingTaskCount > 0) {
                        // we don't allow a handshake to continue until "running" tasks are
                        // complete (whether they failed or not).

                        return new EngineResult(EngineResult.Status.OK, EngineResult.HandshakeStatus.NEED_TASK, 0, 0);
                    }

                    // Decrypt the record into a separate buffer
                    ByteBuffer dst = ByteBuffer.allocate(MAX_CIPHERTEXT_BUFFER_SIZE);

                    readCipher.decryptInto(contentType, src, dst);
                    ((Buffer) dst).flip();

                    if (contentType == RecordCodec.CONTENT_ALERT) {
                        if (processAlert(dst)) {
                            status = EngineResult.Status.CLOSED;
                        }
                    } else {
                        // Push data to handshaker and determine the handshake status
                        handshakeRecordSeen = false;
                        connection.fill(contentType, dst);

                        // The handshaker must consume the whole record.
                        assert dst.position() == dst.limit();

                        finished = handshakeRecordSeen;
                    }
                } else {
                    throw new SslErrorException(UNRECOGNIZED_MESSAGE_TEXT, 10);
                }

                ((Buffer) src).position(position);

                // Consumed bytes are the body plus the 5-byte header, so a 100-byte body consumes
                // 105.
                return new EngineResult(status, finished ? EngineResult.HandshakeStatus.FINISHED
                        : getEngineStatus(), share + preDecryptionBytes, bytesProduced);
            }
        } catch (SSLException e) {
            // An SSLException passes through without a further alert; any other throwable goes
            // through fail, which sends a fatal alert and throws.
            throw e;
        } catch (Throwable t) {
            fail(t);
            // Unreachable, because fail always throws.
            return null;
        } finally {
            ((Buffer) src).limit(savedLimit);
        }
    }

    synchronized EngineResult wrap(ByteBuffer[] srcs, int offset, int len, ByteBuffer dst) throws SSLException {
        ensureConnection();

        if (inboundClosed) {
            return new EngineResult(EngineResult.Status.CLOSED, EngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }

        if (dst.remaining() < MAX_PACKET_SIZE) {
            return new EngineResult(EngineResult.Status.BUFFER_OVERFLOW, getEngineStatus(), 0, 0);
        }

        // Report a failure from a delegated task.
        if (pendingFailure != null) {
            Throwable cause = pendingFailure;
            pendingFailure = null;
            fail(cause);
        }

        try {
            EngineResult.Status resultStatus = EngineResult.Status.OK;
            EngineResult.HandshakeStatus handshakeStatus = null;
            int bytesConsumed = 0;
            int bytesProduced = 0;

            // If there's nothing in the queue, move anything waiting in the local buffer
            // to the queue.

            if (outboundQueue.isEmpty() && outboundBuffer.position() > 0) {
                flushOutbound();
            }

            // Exactly one record is emitted per call, and application data is sent only when the
            // queue is empty, so queued handshake and alert records always go first.
            if (!outboundQueue.isEmpty()) {

                // There is data queued to send -- send that data.

                ByteBuffer buffer = (ByteBuffer) outboundQueue.removeFirst();
                bytesProduced += buffer.remaining();
                dst.put(buffer);

                // The last record after the closing alert has been sent.
                if (closeSent && outboundQueue.isEmpty()) {
                    inboundClosed = true;
                    resultStatus = EngineResult.Status.CLOSED;
                    handshakeStatus = EngineResult.HandshakeStatus.NOT_HANDSHAKING;
                }

                // Reference comparison: FINISHED is reported only when the exact record queued by
                // beginAppDataPhase goes out.
                if (buffer == lastQueued) {
                    lastQueued = null;
                    handshakeStatus = EngineResult.HandshakeStatus.FINISHED;
                }

            } else if (appDataEnabled) {

                // There is no data queued to send -- see if there is any application data that
                // needs to be sent.

                long srcsLen = CipherBuffers.totalRemaining(srcs, offset, len);

                // Empty sources produce no record.
                if (srcsLen > 0) {
                    int dstStartPos = dst.position();

                    // 23: application data
                    dst.put((byte) RecordCodec.CONTENT_APPLICATION_DATA);
                    dst.putShort((short) protocolVersion.getCode());
                    dst.putShort((short) 0);

                    if (Debug.isPacket()) {
                        Debug.println("***WRITE Application Data");
                    }

                    int srcBytesConsumed =
                            writeCipher.encryptGather(RecordCodec.CONTENT_APPLICATION_DATA, srcs, offset, len, dst);

                    dst.putShort(dstStartPos + 3, (short) srcBytesConsumed);

                    // Consumption is measured as the drop in remaining bytes across all sources.
                    bytesConsumed = (int) (srcsLen - CipherBuffers.totalRemaining(srcs, offset, len));
                    bytesProduced = dst.position() - dstStartPos;

                }
            }

            // Statuses set while sending a queued record take precedence.
            if (handshakeStatus == null) {
                handshakeStatus = getEngineStatus();
            }

            return new EngineResult(resultStatus, handshakeStatus, bytesConsumed, bytesProduced);

        } catch (Throwable t) {
            fail(t);
        }

        return null;
    }

    String getPeerHost() {
        return peerHost;
    }

    /**
     * Set the maximum allowed fragment size.  The size will constrain the
     * length of any handshake or application data messages.
     *
     * @param max The maximum size of any fragment
     */
    @Override
    public synchronized void setMaxFragmentSize(int max) {
        // The accepted range is 1 to 16384.
        if (max < 1 || max > MAX_PLAINTEXT_SIZE) {
            throw new IllegalArgumentException();
        }

        // Buffer.limit moves a position beyond the new limit back to it, which would drop buffered
        // bytes, so anything past the new maximum is flushed first as one record of the old size.
        if (outboundBuffer.position() > max) {
            flushOutbound();
        }

        maxFragmentSize = max;
        ((Buffer) outboundBuffer).limit(max);
        // changeWriteCipher applies the current maximum to each new write cipher.
        writeCipher.setMaxFragmentSize(max);
    }

    /**
     * Sends an alert with the given level and description.
     */
    @Override
    public synchronized void sendAlert(int alertLevel, int alertDescription) {
        // After closeSent nothing more is queued, but a fatal level still wipes the key material.
        if (!closeSent) {
            if (Debug.isPacket()) {
                Debug.println(new StringBuilder().append("***SEND Alert ").append(
                        (alertLevel == 2 ? "Fatal" : "Warning")).append(", ").append(
                        ErrorMessages.getMessage(alertDescription)).toString());
            }

            ByteBuffer alert = ByteBuffer.allocate(2);
            alert.put((byte) alertLevel);
            alert.put((byte) alertDescription);
            ((Buffer) alert).rewind();

            // 21: alert
            appendRecord(RecordCodec.CONTENT_ALERT, alert);

            // A fatal alert or a close_notify ends the outbound side.
            if (alertLevel == 2 || alertDescription == 0) {
                flushOutbound();
                closeSent = true;
            }
        }

        if (alertLevel == 2) {
            clearSensitiveData();
        }
    }

    @Override
    public synchronized void sendRecord(int contentType, ByteBuffer message) {
        // Records are silently dropped once the closing alert has been queued.
        if (closeSent) {
            return;
        }

        // 22: handshake, 20: change cipher spec
        if (contentType == RecordCodec.CONTENT_HANDSHAKE || contentType == RecordCodec.CONTENT_CHANGE_CIPHER_SPEC) {
            appendRecord(contentType, message);
        } else {
            throw new SslErrorException("Handshaker attempted to send message with unexpected content type: "
                    + contentType, 80);
        }
    }

    @Override
    public synchronized void setProtocolVersion(ProtocolVersion protocol) {
        // Flushing first makes the buffered records carry the old version in their headers, since
        // the version is read at flush time.
        flushOutbound();

        // Identity comparison; once a version is set, any different one is rejected.
        if (protocolVersion != null && protocol != protocolVersion) {
            throw new SslErrorException("Peer attempted to renegotiate protocol version. (current=" + protocolVersion
                    + ", proposed=" + protocol + ")", 40);
        }

        protocolVersion = protocol;
    }

    @Override
    public synchronized void changeReadCipher(CipherSuite2 suite, SecretKey key, byte[] iv, SecretKey hmacKey,
                                              boolean encrypting) {

        try {
            // Incoming application data is rejected again until setEncrypted is called.
            handshakeMode = true;

            // The old cipher's key material is wiped before replacement.
            SensitiveDataClearer.clear(readCipher);

            JsafeJCE jceProvider = context.getConfig().jce;
            String cipherName = suite.getBulkCipherName();

            if (cipherName == null) {
                // no bulk cipher
                readCipher = new RecordDecrypter3(protocolVersion, suite, hmacKey, encrypting, jceProvider);
            } else {
                Cipher c = Cipher.getInstance(cipherName, jceProvider);

                if (Debug.isVerbose()) {
                    Debug.println("***Created and initialized decryption cipher");
                    Debug.println("CipherAlg: " + cipherName);
                    Debug.println("CipherKey: ", key);
                }

                // Suite B suites use GCM, ciphers with a block size use CBC, others use the stream
                // form.
                if (suite.isSuiteBFlag()) {
                    readCipher = new GcmDecrypter(protocolVersion, c, key, iv);
                } else if (c.getBlockSize() > 0) {
                    readCipher =
                            new CbcRecordDecryptor(protocolVersion, suite, c, key, iv, hmacKey, encrypting, jceProvider);
                } else {
                    readCipher = new RecordDecrypter(protocolVersion, suite, c, key, hmacKey, encrypting, jceProvider);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new SslRuntimeException(e);
        }
    }

    @Override
    public synchronized void queueTask(Runnable task) {
        // A null task is ignored.
        if (task != null) {
            delegatedTasks.addLast(task);
        }
    }

    void setPeer(String host, int port) {
        // The peer is fixed once the connection exists; a null host is ignored along with its
        // port, and port -1 keeps the previous port.
        if (connection != null) {
            throw new IllegalStateException();
        }

        if (host != null) {
            this.peerHost = host;

            if (port != -1) {
                this.peerPort = port;
            }
        }
    }

    synchronized void setCipherSuiteList(List suites) {
        cipherSuites = new ArrayList(suites);
    }

    synchronized void setSessionCreation(boolean createSession) {
        sessionCreation = createSession;
    }

    void setSeed(byte[] seed) {
        if (this.connection != null) {
            throw new IllegalStateException();
        }

        this.seedMaterial = seed;

        if (Debug.isVerbose()) {
            Debug.println("Seed Material", seedMaterial, true);
        }
    }

    synchronized void setEnabledCipherSuites(String[] suiteNames) {
        if (suiteNames != null) {
            // Names are replaced, checked against the Suite B mode, then limited to the context's
            // client suites.
            cipherSuites = CipherSuite2.getByNames(suiteNames);
            CipherSuite2.validateSuiteB(this.suiteBMode, cipherSuites);
            cipherSuites.retainAll(this.context.getClientSuites());
        } else {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        }
    }

    int getPeerPort() {
        return peerPort;
    }

    synchronized EngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        wrapSrcArray[0] = src;
        return wrap(wrapSrcArray, 0, 1, dst);
    }

    @Override
    public synchronized void changeWriteCipher(CipherSuite2 pc, SecretKey key, byte[] iv, SecretKey hmacKey,
                                               boolean encrypting) {
        // Buffered data is flushed before the switch so it is protected by the cipher it was
        // written under.
        flushOutbound();

        try {
            // Clear the old cipher's key material

            SensitiveDataClearer.clear(writeCipher);

            JsafeJCE jceProvider = context.getConfig().jce;
            String cipherName = pc.getBulkCipherName();

            if (cipherName == null) {
                // no bulk cipher
                writeCipher = new BlockEncrypter(protocolVersion, pc, hmacKey, encrypting, jceProvider);
            } else {
                Cipher cipher = Cipher.getInstance(cipherName, jceProvider);

                if (Debug.isVerbose()) {
                    Debug.println("***Created and initialized encryption cipher");
                    Debug.println("CipherAlg: " + cipherName);
                    Debug.println("CipherKey: ", key);
                }

                if (pc.isSuiteBFlag()) {
                    writeCipher = new GcmEncrypter(protocolVersion, cipher, key, iv);
                } else if (cipher.getBlockSize() > 0) {
                    // Up to TLS 1.0, the CbcSplitCipher is used when CBC
                    // protection is enabled; otherwise a plain
                    // CbcRecordEncryptor is used.

                    if ((protocolVersion.getCode() <= ProtocolVersion.TLS_V1.getCode())
                            && SslSecurityProperties.isCbcProtectionEnabled()) {
                        writeCipher = new CbcSplitCipher(protocolVersion, pc, cipher, key, iv, hmacKey, encrypting,
                                jceProvider, context.getRandom());
                    } else {
                        writeCipher = new CbcRecordEncryptor(protocolVersion, pc, cipher, key, iv, hmacKey, encrypting,
                                jceProvider, context.getRandom());
                    }
                } else {
                    writeCipher = new RecordEncrypter(protocolVersion, pc, cipher, key, hmacKey, encrypting, jceProvider);
                }
            }

        } catch (GeneralSecurityException e) {
            throw new SslRuntimeException(e);
        }

        // Apply the current maximum fragment size
        writeCipher.setMaxFragmentSize(maxFragmentSize);
    }

    synchronized void setProtocolList(List list) {
        protocolVersions = new ArrayList(list);
    }

    synchronized void setWantClientAuth(boolean wantClientAuth) {
        // Want and need are exclusive; setting one clears the other.
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = false;
    }

    synchronized void setEnabledProtocols(String[] protocolNames) {
        List list = ProtocolVersion.filterProtocols(protocolNames, this.fipsMode, this.suiteBMode);
        // Sorting decides which entry is first, and that first entry is the header version used
        // before negotiation.
        Collections.sort(list);
        this.protocolVersions = list;
    }

    synchronized void ensureHandshake() {
        // Only an existing connection is restarted, after its running tasks end and only if it is
        // not in a handshake; a new one already began in ensureConnection.
        if (ensureConnection()) {
            awaitTasks();

            if (!connection.isHandshaking()) {
                beginHandshake();
            }
        }
    }

    synchronized void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = false;
    }

    synchronized void closeInbound() throws SSLException {
        if (!closeNotified) {
            // check whether close_notify was expected (i.e. if there was
            // handshaking involved)

            boolean handshaking = getEngineStatus() != EngineResult.HandshakeStatus.NOT_HANDSHAKING;

            sendAlert(2, 0);
            closeNotified = true;

            // Without an active handshake and with the property set, closing without the peer's
            // close_notify is silent.
            if (!handshaking && SslSecurityProperties.isPermitNoCloseNotify()) {
                return;
            }

            // For protocol versions up to TLS v1.0, invalidate the session
            if (protocolVersion != null && protocolVersion.compareTo(ProtocolVersion.TLS_V1) <= 0) {
                invalidateSession();
            }

            throw new SSLException(
                    "Inbound closed before receiving peer's close_notify: possible truncation attack?");
        }
    }

    synchronized void setClientMode(boolean clientMode) {
        if (connection != null) {
            throw new IllegalArgumentException("Cannot change mode after SSL traffic has started");
        }

        this.clientMode = clientMode;
        this.clientModeSet = true;
    }

    /**
     * Sends a close notification to the peer to signal an intent to terminate
     * the connection.
     */
    synchronized void sendCloseNotify() {
        if (!closeSent) {
            sendAlert(1, 0);
        }
    }

    synchronized void setRenegotiationEnabled(boolean flag) {
        renegotiationEnabled = flag;
    }

    @Override
    public void setEncrypted(boolean enabled) {
        // Not synchronized itself; it is reached from connection.fill inside unwrapBuffers, which
        // already holds the monitor.
        handshakeMode = false;

        if (enabled) {
            appDataEnabled = true;
            // Makes the unwrap call currently filling the handshaker report FINISHED for this
            // record.
            handshakeRecordSeen = true;
        }
    }

    /**
     * Indicates if the inbound data stream has been closed. This will be true
     * if a close_notify or a fatal alert has been received, or the inbound
     * side was closed locally.
     */

    synchronized boolean isCloseNotified() {
        return closeNotified;
    }

    @Override
    public synchronized void beginAppDataPhase(boolean secureMode) {
        flushOutbound();

        if (secureMode) {
            appDataEnabled = true;
            // At least one record must be queued here; LinkedList.getLast throws
            // NoSuchElementException on an empty queue.
            lastQueued = (ByteBuffer) outboundQueue.getLast();
        }
    }

    /**
     * Indicates if all outbound data, including the closing alert, has been
     * sent.
     */
    synchronized boolean isInboundClosed() {
        return inboundClosed;
    }

    synchronized Runnable getDelegatedTask() {
        if (delegatedTasks.isEmpty()) {
            return null;
        }

        // The count rises when the task is handed out, so status and awaitTasks treat it as
        // running until taskDone.
        pendingTaskCount++;
        final Runnable task = (Runnable) delegatedTasks.removeFirst();

        return new Runnable() {
            @Override
            public void run() {
                try {

                    AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
                        public Object run() {
                            task.run();
                            return null;
                        }
                    }, accessContext);

                } catch (Throwable t) {

                    // Stored and rethrown by the next wrap.
                    setFailure(t);
                } finally {
                    // In finally so the count drops even when the task fails.
                    taskDone();
                }
            }
        };
    }

    /**
     * Indicates if session creation is allowed on this connection.
     *
     * @return True if session creation is allowed.
     */
    synchronized boolean isSessionCreation() {
        return sessionCreation;
    }

    /**
     * Returns the current handshake status of the engine.
     *
     * @return The current handshake status of the engine.
     */
    synchronized EngineResult.HandshakeStatus getEngineStatus() {
        EngineResult.HandshakeStatus status;

        // The status we return should be consistent with the order in which we
        // process the steps.  Otherwise, this function may return out-of-order
        // status objects which won't be helpful to callers.

        if (connection == null) {
            // we haven't connected, yet
            status = EngineResult.HandshakeStatus.NOT_HANDSHAKING;
        } else if (pendingFailure != null) {
            // A pending failure ranks first so the caller calls wrap, which reports it.
            status = EngineResult.HandshakeStatus.NEED_WRAP;
        } else if (!delegatedTasks.isEmpty()) {
            status = EngineResult.HandshakeStatus.NEED_TASK;
        } else if (!outboundQueue.isEmpty() || outboundBuffer.position() > 0) {
            status = EngineResult.HandshakeStatus.NEED_WRAP;
        } else if (inboundClosed || closeNotified || (pendingTaskCount <= 0 && !connection.isHandshaking())) {
            status = EngineResult.HandshakeStatus.NOT_HANDSHAKING;
        } else {
            status = pendingTaskCount > 0 ? EngineResult.HandshakeStatus.NEED_TASK
                    : EngineResult.HandshakeStatus.NEED_UNWRAP;
        }

        return status;
    }

    synchronized boolean isNeedClientAuth() {
        return needClientAuth;
    }

    synchronized SessionEntry getSession() {
        SessionEntry rv = null;

        if (connection != null) {
            // Wait for running delegated tasks first.
            awaitTasks();
            rv = connection.getConnectionInfo();
        }

        // Never returns null.
        return rv != null ? rv : SessionEntry.NULL_SESSION;
    }

    synchronized boolean isClientMode() {
        return clientMode;
    }

    synchronized boolean isWantClientAuth() {
        return wantClientAuth;
    }

    synchronized String[] getEnabledCipherSuites() {
        return ByteUtil.toStringArray(negotiableCipherSuites());
    }

    synchronized String[] getSupportedCipherSuites() {
        return ByteUtil.toStringArray(CipherSuite2.getAllowedSuites(fipsMode, suiteBMode));
    }

    synchronized String[] getEnabledProtocols() {
        return ByteUtil.toStringArray(protocolVersions);
    }

    synchronized String[] getSupportedProtocols() {
        return ByteUtil.toStringArray(ProtocolVersion.getAllowedVersions(this.fipsMode, this.suiteBMode));
    }

    @Override
    public synchronized boolean isRenegotiationEnabled() {
        return renegotiationEnabled;
    }

    /**
     * Ciphers are reset to plaintext after wiping; the connection stays set while its data is
     * cleared.
     */
    void clearSensitiveData() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive SSLEngine data");
        }

        SensitiveDataClearer.clear(readCipher);
        readCipher = new PlaintextDecrypter();

        SensitiveDataClearer.clear(writeCipher);
        writeCipher = new PlaintextCodec();

        SensitiveDataClearer.clear(connection);
        SensitiveDataClearer.clear(seedMaterial);

        seedMaterial = null;
    }
}
