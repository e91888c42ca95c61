/*
 * Runs an SSLRecordEngine over a plain Socket, so blocking read, write, close and handshake calls
 * become engine wrap and unwrap steps over three heap buffers: ciphertext read from the socket,
 * ciphertext waiting to be sent, and decrypted bytes no caller has taken yet. Readers and writers
 * coordinate through this object's monitor; the reading and writing flags admit one reader and one
 * writer, and threads wait and notifyAll as engine state changes. drainEngine, shared by both
 * paths, runs handshake steps until the engine needs what its caller does next. The first drain
 * seeds the engine with the socket addresses and starts the handshake, and finished handshakes are
 * reported to listeners on a daemon thread.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;

/** Drives the record engine over a plain socket: buffers network and application
 *  data and implements read, write, close and handshake for the SSL socket. */
final class SslSocketIo {

    /** Extra headroom over packetBufferSize/applicationBufferSize. */
    private static final int EXTRA_BUFFER_SIZE = 4096;

    /** Flush modes for `drainEngine`. */
    private static final int FLUSH_NONE = 0;
    /**
     * Reader mode: drainEngine returns at NEED_UNWRAP so the caller unwraps into its own
     * destination. FLUSH_NONE (0) returns only at NOT_HANDSHAKING.
     */
    private static final int FLUSH_ONCE = 1;
    /**
     * Writer mode: drainEngine returns at NEED_WRAP so the caller's own wrap produces the next
     * record.
     */
    private static final int FLUSH_ALL = 2;

    /**
     * This buffer has zero capacity. Passed as an unwrap destination, it sends any plaintext to
     * appInBuffer; passed to wrap, it carries no application data.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    private final Socket socket;
    private final SSLRecordEngine engine;
    private final boolean autoClose;

    private int packetBufferSize;
    private int applicationBufferSize;

    /**
     * Write mode: bytes from 0 to position are decrypted data not yet handed to a reader.
     */
    private ByteBuffer appInBuffer;
    /**
     * Read mode: bytes from position to limit are ciphertext the engine has not consumed.
     */
    private ByteBuffer netInBuffer;
    /**
     * Write mode: bytes from 0 to position are records waiting for flushOutput.
     */
    private ByteBuffer netOutBuffer;

    private InputStream inputStream;
    private OutputStream outputStream;

    private boolean open;
    /**
     * Once true, reads return -1 and waiting readers stop waiting.
     */
    private boolean inboundClosed;
    private boolean outboundClosed;
    private boolean inputShutdown;
    private boolean outputShutdownSent;
    private boolean started = false;
    /**
     * reading and writing mark the one thread allowed in the read or write path; other threads
     * wait on the monitor.
     */
    private boolean reading;
    private boolean writing;
    /**
     * Set by close without autoClose. After that, each socket read asks for a single byte.
     */
    private boolean shutdownPending;
    private boolean handshakeDone = false;
    /**
     * Maps each listener to the AccessControlContext captured when it registered.
     */
    private Map handshakeListeners = new HashMap();
    private final SslSessionImpl session;

    SslSocketIo(Socket socket, SSLRecordEngine engine, boolean autoClose,
            SslSessionImpl session) {
        this.socket = socket;
        this.engine = engine;
        this.autoClose = autoClose;
        this.session = session;

        final SessionEntry sess = engine.getSession();
        packetBufferSize = sess.getPacketBufferSize();
        applicationBufferSize = sess.getApplicationBufferSize();

        // Sizes come from the engine's session plus EXTRA_BUFFER_SIZE of headroom.
        appInBuffer = ByteBuffer.allocate(applicationBufferSize
                + EXTRA_BUFFER_SIZE);
        netInBuffer = ByteBuffer.allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
        netInBuffer.limit(0);

        netOutBuffer = ByteBuffer.allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
        open = true;
    }

    // ---- Buffer drain/fill helpers ----

    /** Moves up to dst.remaining() bytes from src to dst, compacting src. Returns the
     *  number moved. */
    private static int transferTo(ByteBuffer src, ByteBuffer dst) {
        // src is in write mode. The oldest bytes go first, and compact shifts the rest to the
        // front. Example: with 10 buffered bytes and 4 free in dst, bytes 0 to 3 are copied and 6
        // bytes are left at the front with position 6.
        int position = src.position();
        int toRead = Math.min(position, dst.remaining());
        if (toRead > 0) {
            src.rewind();
            src.limit(toRead);
            dst.put(src);
            src.limit(position);
            src.compact();
        }
        return toRead;
    }

    // ---- Engine drain ----

    /** Runs the engine's handshake steps. Mode FLUSH_ONCE returns when the engine
     *  needs to unwrap, FLUSH_ALL when it needs to wrap. */
    private synchronized void drainEngine(int flushOutput)
            throws IOException {
        // Seeds the engine and starts the handshake on first use. The outer loop restarts the
        // status loop, with needDrain cleared, after each unwrap or flushed wrap; other statuses
        // are simply polled again.
        beginOnce();
        while (true) {
            boolean needDrain = false;
            try {
                while (true) {
                    EngineResult.HandshakeStatus status = engine.getEngineStatus();
                    if (status == EngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                        // needDrain means a wrap left records in netOutBuffer. They are flushed
                        // here unless a writer, which flushes its own output, holds the write
                        // path.
                        if (needDrain && !writing) {
                            flushOutput();
                        }
                        return;
                    } else if (status == EngineResult.HandshakeStatus.NEED_TASK) {
                        // Delegated tasks run on the calling thread. notifyAll wakes threads
                        // waiting in this method for the status to change.
                        Runnable task = engine.getDelegatedTask();
                        if (task != null) {
                            task.run();
                        }
                        notifyAll();
                        continue;
                    } else if (status == EngineResult.HandshakeStatus.NEED_UNWRAP) {
                        // Pending output is sent before waiting for the peer. While another thread
                        // writes, that writer flushes it, unless this caller is the writer itself
                        // using FLUSH_ALL.
                        if ((flushOutput == FLUSH_ALL) || !writing) {
                            flushOutput();
                        }

                        if (flushOutput == FLUSH_ONCE) {
                            return;

                        } else if (reading) {
                            // Another thread is unwrapping, so this one waits for its notifyAll
                            // instead of also reading the socket.
                            wait();
                        } else if (unwrapNet(EMPTY_BUFFER)) {
                            readFromStream(shutdownPending);
                        }
                        break;
                    }

                    if (status != EngineResult.HandshakeStatus.NEED_WRAP) {
                        continue;
                    }
                    if (flushOutput == FLUSH_ALL) {
                        return;
                    }

                    // Another thread owns netOutBuffer, so wait until it finishes.
                    if (writing) {
                        wait();
                        continue;
                    }
                    // true means netOutBuffer was full, so it is flushed and the loop restarts to
                    // retry the wrap.
                    if (wrapBuffer(EMPTY_BUFFER)) {
                        flushOutput();
                        break;
                    }
                    needDrain = true;
                }
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }
    }

    // ---- Write ----

    private void writeBuffer(ByteBuffer source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException();
        }
        // Stays true unless output is flushed or the call is interrupted. If it is still true, the
        // finally block closes this socket quietly.
        boolean failed = true;

        // Wait until any other pending writes are finished
        synchronized (this) {
            try {
                // Waits for another writer. The wait ends early once output is closed, and the
                // checks below then fail.
                while (!outboundClosed && writing) {
                    wait();
                }
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }

            ensureOpen();
            // When the engine's inbound side is closed, output is treated as closed too and the
            // write fails.
            if (engine.isInboundClosed()) {
                outboundClosed = true;
            }
            if (outboundClosed || engine.isInboundClosed()) {
                throw new SocketException("Socket output is shut down");
            }
            writing = true;
        }
        final int start = source.position();
        try {
            // Each pass runs pending handshake steps, then wraps source, flushing a full
            // netOutBuffer before the next pass. The loop stops when source is consumed or the
            // engine's inbound side closes.
            do {
                drainEngine(FLUSH_ALL);
                final boolean notDone = wrapBuffer(source);
                if (notDone) {
                    flushOutput();
                }
            } while (source.hasRemaining() && !engine.isInboundClosed());
            flushOutput();
            failed = false;

            // Unwritten bytes mean the engine closed first. failed is already false, so this
            // exception does not close the socket.
            if (source.hasRemaining()) {
                throw new SocketException(
                        "Socket is closed or output is shut down");
            }
        } catch (InterruptedIOException ex) {
            // An interrupted or timed-out write leaves the socket open
            failed = false;
            // Reports plaintext consumed from source, not bytes sent on the wire.
            ex.bytesTransferred = source.position() - start;
            throw ex;

        } finally {
            synchronized (this) {
                writing = false;
                notifyAll();
                if (failed) {
                    closeQuietly();
                }
            }
        }
    }

    // ---- Read ----

    /** Reads more network data from the socket into netInBuffer. */
    private void readFromStream(boolean shutdown)
            throws IOException {
        if (inputStream == null) {
            inputStream = socket.getInputStream();
        }
        // compact then flip moves unconsumed ciphertext to the front and restores read mode,
        // freeing the tail. Example: position 100 and limit 150 become position 0 and limit 50.
        netInBuffer.compact();
        netInBuffer.flip();

        try {
            // When shutdown is true, only one byte is requested; otherwise the whole free tail is
            // requested.
            int toRead = shutdown ? 1 : (netInBuffer.capacity() - netInBuffer
                    .limit());
            final int read = readRaw(netInBuffer.array(), netInBuffer
                    .arrayOffset()
                    + netInBuffer.limit(), toRead);
            // End of stream closes the engine's inbound side, and the limit stays as it was.
            if (read == -1) {
                engine.closeInbound();
            } else {
                netInBuffer.limit(netInBuffer.limit() + read);
            }
        } catch (InterruptedIOException ex) {
            // Bytes that arrived before a timeout are kept as readable input.
            netInBuffer.limit(netInBuffer.limit() + ex.bytesTransferred);
            throw ex;
        }
    }

    private int readBuffer(ByteBuffer destination) throws IOException {
        // Stays true unless the loop ends normally or is interrupted. If it is still true, the
        // finally block closes the socket.
        boolean close = true;
        if (destination == null) {
            throw new IllegalArgumentException();
        }

        // Wait until any other reads are finished.
        synchronized (this) {
            ensureOpen();
            // An empty destination returns 0 without waiting for another reader.
            if (!destination.hasRemaining()) {
                return 0;
            }
            try {
                while (!inboundClosed && reading) {
                    wait();
                }
            } catch (InterruptedException x) {
                throw new InterruptedIOException();
            }
            ensureOpen();

            if (inboundClosed) {
                return -1;
            }
            // Plaintext held from an earlier unwrap is served first, without touching the engine
            // or the socket.
            if (appInBuffer.position() > 0) {
                return transferTo(appInBuffer, destination);
            }
            reading = true;
        }

        int start = destination.position();
        try {
            // Loops until bytes reach destination or appInBuffer, or until the engine has seen
            // close-notify.
            while (destination.position() == start
                    && appInBuffer.position() == 0
                    && !engine.isCloseNotified()) {
                drainEngine(FLUSH_ONCE);

                // unwrapNet writes straight into destination unless appInBuffer already holds
                // bytes; in that case new plaintext goes in behind them.
                final boolean moreData = unwrapNet(destination);
                boolean shutdownPending;
                synchronized (this) {
                    // No need to do anything if the inbound hasClosed
                    if (inboundClosed) {
                        // Another thread closed input. Partial results are discarded, and the
                        // checks below then return -1.
                        destination.position(start);
                        appInBuffer.clear();
                        break;
                    }

                    // Save the value of shutdownPending under the lock
                    shutdownPending = this.shutdownPending;
                }

                if (moreData) {
                    readFromStream(shutdownPending);
                }
            }
            close = false;

            // Plaintext that went to appInBuffer is moved into destination now.
            if (destination.position() == start && appInBuffer.position() > 0) {
                transferTo(appInBuffer, destination);
            }
            // Nothing delivered means the stream is at its end, so input is marked closed and
            // waiting readers wake.
            if (destination.position() == start) {
                synchronized (this) {
                    inboundClosed = true;
                    reading = false;
                    notifyAll();
                }
                return -1;
            }
            int bytesRead = destination.position() - start;
            return bytesRead;
        } catch (InterruptedIOException ex) {
            // An interrupted or timed-out read leaves the socket open
            close = false;
            ex.bytesTransferred = destination.position() - start;
            throw ex;

        } finally {
            synchronized (this) {
                reading = false;
                notifyAll();
                if (close) {
                    closeQuietly();
                }
            }
        }
    }

    // ---- Raw socket layer ----

    private int readRaw(byte[] bytes, int offset, int length)
            throws IOException {
        // With the layered-socket option on, the read asks only for what available() reports, or
        // one byte when it reports none. For example, 300 available with 4096 requested reads at
        // most 300.
        if (SslSecurityProperties.isLayeredSocketUseAvailable()) {

            final int available = inputStream.available();
            length = available <= 0 ? 1 : Math.min(available, length);

        }
        return inputStream.read(bytes, offset, length);
    }

    // ---- Engine helpers: unwrapNet / wrapBuffer / drainInbound ----

    /** Unwraps netInBuffer into destination, or into appInBuffer when that already
     *  holds data or destination is full. Returns true when more network data is
     *  needed. */
    private boolean unwrapNet(ByteBuffer destination) throws IOException {
        // True by default: an empty netInBuffer needs more network data.
        boolean moreDataNeeded = true;
        if (netInBuffer.hasRemaining()) {
            boolean unwrapTransient = false;
            synchronized (this) {
                // Plaintext kept for a reader is dropped once input is closed.
                if (inboundClosed) {
                    appInBuffer.clear();
                }
            }

            if (appInBuffer.position() > 0 || !destination.hasRemaining()) {
                unwrapTransient = true;
                destination = appInBuffer;
            }
            EngineResult.Status unwrapResult;
            // Repeats unwrap until the engine reports something other than BUFFER_OVERFLOW.
            do {
                final EngineResult unwrapRet = engine.unwrap(netInBuffer, destination);
                unwrapResult = unwrapRet.getStatus();
                synchronized (this) {
                    // Wakes threads waiting in drainEngine or readBuffer after each engine step. A
                    // FINISHED handshake is reported here.
                    notifyAll();
                    if (unwrapRet.getHandshakeStatus() == EngineResult.HandshakeStatus.FINISHED) {
                        notifyHandshakeCompleted();
                    }
                }
                if (unwrapResult == EngineResult.Status.BUFFER_OVERFLOW) {
                    // First overflow: destination was too small, so the unwrap is retried into
                    // appInBuffer.
                    if (!unwrapTransient) {
                        unwrapTransient = true;
                        destination = appInBuffer;
                    } else {
                        applicationBufferSize = engine.getSession()
                                .getApplicationBufferSize();
                        // appInBuffer already has room for a full record at the session's current
                        // size, so the unwrap is retried unchanged.
                        if (appInBuffer.remaining() >= applicationBufferSize) {
                            continue;
                        }
                        if (appInBuffer.capacity() == SslSecurityProperties
                                .getMaxAppDataBufSize()) {
                            throw new SSLException(
                                    "Too much Application Data received during "
                                            + "renegotiation handshake (limit="
                                            + SslSecurityProperties
                                                    .getMaxAppDataBufSize()
                                            + " bytes)");
                        }

                        // Capacity doubles up to the configured maximum, and buffered bytes are
                        // copied, leaving appInBuffer in write mode. For example, 20480 grows to
                        // 40960 unless the maximum is lower.
                        appInBuffer.flip();
                        final int newCap = Math.min(appInBuffer.capacity() * 2,
                                SslSecurityProperties.getMaxAppDataBufSize());
                        final ByteBuffer bb = ByteBuffer.allocate(newCap);
                        bb.put(appInBuffer);
                        appInBuffer = bb;
                        if (unwrapTransient) {
                            destination = appInBuffer;
                        }
                    }
                }
            } while (unwrapResult == EngineResult.Status.BUFFER_OVERFLOW);

            // Underflow means only a partial record is present. When ciphertext fills the buffer
            // to capacity, the bytes from position to limit are copied into a new buffer sized
            // from the session's current packet size, back in read mode.
            if (unwrapResult == EngineResult.Status.BUFFER_UNDERFLOW) {
                if (netInBuffer.limit() == netInBuffer.capacity()) {
                    packetBufferSize = engine.getSession()
                            .getPacketBufferSize();
                    final ByteBuffer bb = ByteBuffer
                            .allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
                    bb.put(netInBuffer);
                    bb.flip();
                    netInBuffer = bb;
                }

            } else {
                // With autoClose, the first CLOSED result also shuts down the socket's input.
                if (autoClose && unwrapResult == EngineResult.Status.CLOSED
                        && !inputShutdown) {
                    inputShutdown = true;
                    socket.shutdownInput();
                }
                // OK or CLOSED means the caller need not read the socket before its next step.
                moreDataNeeded = false;
            }
        }
        return moreDataNeeded;
    }

    /** Wraps appOut into netOutBuffer. Returns true when netOutBuffer has to be
     *  flushed before more can be wrapped. */
    private boolean wrapBuffer(ByteBuffer appOut) throws IOException {
        boolean underFlow;
        // The engine appends records to netOutBuffer, which flushOutput later writes out.
        final EngineResult wrapRet = engine.wrap(appOut, netOutBuffer);
        assert wrapRet.getStatus() != EngineResult.Status.BUFFER_UNDERFLOW;
        synchronized (this) {
            notifyAll();
            if (wrapRet.getHandshakeStatus() == EngineResult.HandshakeStatus.FINISHED) {
                notifyHandshakeCompleted();
            }
            // A CLOSED wrap marks output closed, so writers stop.
            if (wrapRet.getStatus() == EngineResult.Status.CLOSED) {
                assert wrapRet.getBytesConsumed() == 0;
                outboundClosed = true;
            }
            // True when netOutBuffer lacked room; the assert expects nothing was consumed, so the
            // caller flushes and wraps again.
            underFlow = wrapRet.getStatus() == EngineResult.Status.BUFFER_OVERFLOW;
            if (underFlow) {
                assert wrapRet.getBytesConsumed() == 0;
            }
        }
        return underFlow;
    }

    /** Waits for any concurrent read to finish, then drains the engine until the
     *  close-notify arrives. The caller must hold the monitor. */
    private void drainInbound() throws IOException {
        try {
            while (reading) {
                wait();
            }
        } catch (final InterruptedException ex) {
            throw new InterruptedIOException();
        }

        // Each pass runs handshake steps, then unwraps with no destination so plaintext lands in
        // appInBuffer, reading the socket as needed.
        while (!engine.isCloseNotified()) {
            drainEngine(FLUSH_ONCE);
            if (unwrapNet(EMPTY_BUFFER)) {
                readFromStream(shutdownPending);
            }
        }
    }

    // ---- Misc helpers ----

    private void ensureOpen() throws SocketException {
        if (!open) {
            throw new SocketException("Socket is closed");
        }
    }

    /**
     * Any failure in close is swallowed. This is used where an exception or failure is already
     * being handled.
     */
    private void closeQuietly() {
        try {
            close();
        } catch (final Throwable t) {
        }
    }

    /**
     * Only the first call seeds the engine and starts the handshake; started is never cleared.
     */
    private void beginOnce() {
        if (!started) {
            started = true;
            sendAddressInfo();
            engine.ensureHandshake();
        }
    }

    /**
     * Seed layout: local address, local port as two big-endian bytes, peer address, peer port. An
     * IPv4 pair gives 4+2+4+2 = 12 bytes. Any failure, such as an unconnected socket with no peer
     * address, is ignored.
     */
    private void sendAddressInfo() {
        try {
            final byte[] local = socket.getLocalAddress().getAddress();
            final byte[] peer = socket.getInetAddress().getAddress();
            final ByteBuffer seedData = ByteBuffer.allocate(local.length + 2
                    + peer.length + 2);

            seedData.put(local);
            seedData.putShort((short) socket.getLocalPort());
            seedData.put(peer);
            seedData.putShort((short) socket.getPort());

            engine.setSeed(seedData.array());
        } catch (final Throwable t) {
        }
    }

    /** Writes the bytes accumulated in netOutBuffer to the socket, then shuts down
     *  the socket's output once the engine reports closure (auto-close only). */
    private void flushOutput() throws IOException {
        // Sends bytes 0 to position of netOutBuffer; rewind then empties it for the next wrap.
        if (netOutBuffer.position() > 0) {
            if (outputStream == null) {
                outputStream = socket.getOutputStream();
            }
            try {
                outputStream.write(netOutBuffer.array(), netOutBuffer
                        .arrayOffset(), netOutBuffer.position());
                netOutBuffer.rewind();
            } catch (InterruptedIOException x) {
                // A partial write drops what was sent and keeps the rest at the front. For
                // example, position 500 with 200 sent leaves 300 bytes and position 300.
                if (x.bytesTransferred > 0) {
                    netOutBuffer.limit(netOutBuffer.position());
                    netOutBuffer.position(x.bytesTransferred);
                    netOutBuffer.compact();
                }
                throw x;
            }
        }

        // With autoClose, the socket's output is shut down once after the engine's inbound side
        // closes, and errors are ignored.
        if (autoClose && engine.isInboundClosed() && !outputShutdownSent) {
            outputShutdownSent = true;
            try {
                socket.shutdownOutput();
            } catch (Exception e) {
            }
        }
    }

    private void notifyHandshakeCompleted() {
        // Runs under the monitor. Listeners are handed a copy of the map, so later add or remove
        // calls do not change a running notifier, and each completion starts a new thread.
        handshakeDone = true;
        if (!handshakeListeners.isEmpty()) {
            final HandshakeCompletedEvent event = new HandshakeCompletedEvent(
                    session, engine.getSession());
            final HandshakeNotifier notifier = new HandshakeNotifier(
                    new HashMap(handshakeListeners), event);
            notifier.start();
        }
    }

    // ---- Socket-facing operations ----

    synchronized void close() throws IOException {
        // A second close returns at once. Without autoClose, close-notify is sent and the monitor
        // is held while input is read until the peer's close-notify arrives. With autoClose, the
        // socket closes and IOExceptions from the shutdown are swallowed.
        if (!open) {
            return;
        }
        open = false;
        try {
            if (!autoClose) {
                shutdownPending = true;
            }
            setInboundClosed();
            shutdownOutput();
        } catch (IOException ex) {
            if (!autoClose) {
                throw ex;
            }
        } finally {
            if (autoClose) {
                socket.close();
                try {
                    engine.closeInbound();
                } catch (SSLException e) {
                }
            } else {
                drainInbound();
            }
        }
    }

    synchronized void addHandshakeListener(
            javax.net.ssl.HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(
                    "HandshakeCompletedListener cannot be null");
        }
        // Registering the same listener again replaces its stored context.
        handshakeListeners.put(listener, AccessController.getContext());
    }

    void write(byte[] buf, int off, int len) throws IOException {
        writeBuffer(ByteBuffer.wrap(buf, off, len));
    }

    int read(byte[] buf, int off, int len) throws IOException {
        // len 0 returns 0 at once on an open socket; -1 marks end of stream.
        return readBuffer(ByteBuffer.wrap(buf, off, len));
    }

    synchronized void removeHandshakeListener(
            javax.net.ssl.HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(
                    "handshakeCompletedListener was null");
        }
        // Removing a listener that was never added is an error, not a no-op.
        if (handshakeListeners.remove(listener) == null) {
            throw new IllegalArgumentException(
                    "HandshakeCompletedListener was not registered");
        }
    }

    synchronized boolean isOpen() {
        return open;
    }

    synchronized void setInboundClosed() {
        inboundClosed = true;
        notifyAll();
    }

    synchronized void shutdownOutput() throws IOException {
        // Only the first call sends close-notify. drainEngine(FLUSH_NONE) then keeps wrapping and
        // flushing until the engine reports NOT_HANDSHAKING.
        if (!outboundClosed) {
            outboundClosed = true;
            notifyAll();
            engine.sendCloseNotify();
            drainEngine(FLUSH_NONE);
        }
    }

    synchronized boolean isInboundClosed() {
        return inboundClosed;
    }

    synchronized boolean isOutboundClosed() {
        return outboundClosed;
    }

    synchronized int available() throws IOException {
        ensureOpen();

        // Returns 0 when input is closed or another thread is reading, so appInBuffer is not
        // touched mid-read.
        if (inboundClosed || inputShutdown) {
            return 0;
        }
        if (reading) {
            return 0;
        }
        if (appInBuffer.position() == 0) {

            if (inputStream == null) {
                inputStream = socket.getInputStream();
            }
            // Unwraps into appInBuffer, reading the socket only while its stream reports bytes
            // available, and stops once plaintext is buffered.
            do {
                if (unwrapNet(EMPTY_BUFFER)) {
                    if (inputShutdown) {
                        break;
                    }
                    if (inputStream.available() <= 0) {
                        break;
                    }
                    readFromStream(shutdownPending);
                }
            } while (appInBuffer.position() == 0);
        }
        return appInBuffer.position();
    }

    synchronized void finishHandshake() throws IOException {
        // After a finished handshake, the engine is called directly without draining; otherwise
        // the handshake is run here.
        if (handshakeDone) {
            engine.ensureHandshake();
        } else {
            startHandshake();
        }
    }

    synchronized void startHandshake() throws IOException {
        if (handshakeDone) {
            return;
        }
        performHandshake();
    }

    synchronized void performHandshake() throws IOException {
        // Does nothing once the engine's inbound side is closed. Any failure closes this socket
        // before it is rethrown.
        if (engine.isInboundClosed()) {
            return;
        }
        try {
            beginOnce();
            drainEngine(FLUSH_NONE);
        } catch (Throwable t) {
            closeQuietly();
            throw t;
        }
    }

    /** Daemon thread that fires HandshakeCompletedListener callbacks under the
     *  AccessControlContexts captured at registration. */
    private static class HandshakeNotifier extends Thread {
        /**
         * These entries come from a copied map and stay fixed for the life of the thread.
         */
        private Set entries;
        private HandshakeCompletedEvent event;

        HandshakeNotifier(Map listeners, HandshakeCompletedEvent event) {
            super("Notify Handshake Completed");
            setDaemon(true);
            this.entries = listeners.entrySet();
            this.event = event;
        }

        public void run() {
            for (Iterator i = entries.iterator(); i.hasNext();) {
                final Map.Entry entry = (Map.Entry) i.next();
                final HandshakeCompletedListener listener = (HandshakeCompletedListener) entry
                        .getKey();
                final AccessControlContext acc = (AccessControlContext) entry
                        .getValue();
                // Each listener runs with the permissions allowed by the context captured when it
                // registered.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        listener.handshakeCompleted(event);
                        return null;
                    }
                }, acc);
            }
        }
    }
}
