/*
 * Presents an SSLRecordEngine through the standard SSLEngine API. Every configuration, handshake
 * and close call is forwarded to the delegate. Every wrap or unwrap result is rebuilt as an
 * SSLEngineResult, with its two status enums translated through lookup maps built once when the
 * class loads. The peer host and port are copied from the delegate when the adapter is
 * constructed.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class SslEngineAdapter extends SSLEngine {
    /**
     * Maps each of the four EngineResult.Status constants to its SSLEngineResult counterpart;
     * read-only after class initialisation.
     */
    private static final Map statusMap;
    /**
     * Same role for handshake statuses, covering five constants.
     */
    private static final Map handshakeStatusMap;
    /**
     * The engine that does all record and handshake work; the adapter keeps no other state beyond
     * what SSLEngine stores.
     */
    private SSLRecordEngine delegate;

    public SslEngineAdapter(final SSLRecordEngine delegate) {
        // SSLEngine keeps these two values itself, so later changes on the delegate are not
        // reflected by getPeerHost and getPeerPort.
        super(delegate.getPeerHost(), delegate.getPeerPort());
        this.delegate = delegate;
    }

    static {
        statusMap = buildStatusMap();
        handshakeStatusMap = buildHandshakeStatusMap();
    }

    private static Map buildStatusMap() {
        final Map map = new HashMap();
        map.put(EngineResult.Status.BUFFER_UNDERFLOW, SSLEngineResult.Status.BUFFER_UNDERFLOW);
        map.put(EngineResult.Status.BUFFER_OVERFLOW, SSLEngineResult.Status.BUFFER_OVERFLOW);
        map.put(EngineResult.Status.OK, SSLEngineResult.Status.OK);
        map.put(EngineResult.Status.CLOSED, SSLEngineResult.Status.CLOSED);
        return Collections.unmodifiableMap(map);
    }

    private static SSLEngineResult.HandshakeStatus toHandshakeStatus(final EngineResult.HandshakeStatus handshakeStatus) {
        // A constant missing from the map yields null rather than an exception.
        return (SSLEngineResult.HandshakeStatus) handshakeStatusMap.get(handshakeStatus);
    }

    private static SSLEngineResult.Status toStatus(final EngineResult.Status status) {
        return (SSLEngineResult.Status) statusMap.get(status);
    }

    /**
     * Consumed and produced byte counts are copied unchanged.
     */
    private static SSLEngineResult toResult(final EngineResult result) {
        return new SSLEngineResult(toStatus(result.getStatus()), toHandshakeStatus(result.getHandshakeStatus()), result.getBytesConsumed(), result.getBytesProduced());
    }

    private static Map buildHandshakeStatusMap() {
        final Map map = new HashMap();
        map.put(EngineResult.HandshakeStatus.NOT_HANDSHAKING, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
        map.put(EngineResult.HandshakeStatus.FINISHED, SSLEngineResult.HandshakeStatus.FINISHED);
        map.put(EngineResult.HandshakeStatus.NEED_TASK, SSLEngineResult.HandshakeStatus.NEED_TASK);
        map.put(EngineResult.HandshakeStatus.NEED_WRAP, SSLEngineResult.HandshakeStatus.NEED_WRAP);
        map.put(EngineResult.HandshakeStatus.NEED_UNWRAP, SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
        return Collections.unmodifiableMap(map);
    }

    public void beginHandshake() {
        // Handshake start is routed to the delegate's ensureHandshake.
        this.delegate.ensureHandshake();
    }

    public void closeInbound() throws SSLException {
        this.delegate.closeInbound();
    }

    public void closeOutbound() {
        // Outbound close is carried out by the delegate's sendCloseNotify.
        this.delegate.sendCloseNotify();
    }

    public Runnable getDelegatedTask() {
        return this.delegate.getDelegatedTask();
    }

    public boolean getEnableSessionCreation() {
        return this.delegate.isSessionCreation();
    }

    public String[] getEnabledCipherSuites() {
        return this.delegate.getEnabledCipherSuites();
    }

    public String[] getEnabledProtocols() {
        return this.delegate.getEnabledProtocols();
    }

    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        // Reads the delegate's current engine status and converts it with the same map used for
        // results.
        return toHandshakeStatus(this.delegate.getEngineStatus());
    }

    public boolean getNeedClientAuth() {
        return this.delegate.isNeedClientAuth();
    }

    public SSLSession getSession() {
        return this.delegate.getSession();
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return this.delegate.getSupportedProtocols();
    }

    public boolean getUseClientMode() {
        return this.delegate.isClientMode();
    }

    public boolean getWantClientAuth() {
        return this.delegate.isWantClientAuth();
    }

    public boolean isInboundDone() {
        return this.delegate.isCloseNotified();
    }

    public boolean isOutboundDone() {
        return this.delegate.isInboundClosed();
    }

    public void setEnableSessionCreation(final boolean enableSessionCreation) {
        this.delegate.setSessionCreation(enableSessionCreation);
    }

    public void setEnabledCipherSuites(final String[] array) {
        this.delegate.setEnabledCipherSuites(array);
    }

    public void setEnabledProtocols(final String[] array) {
        this.delegate.setEnabledProtocols(array);
    }

    public void setNeedClientAuth(final boolean needClientAuth) {
        this.delegate.setNeedClientAuth(needClientAuth);
    }

    public void setUseClientMode(final boolean clientMode) {
        this.delegate.setClientMode(clientMode);
    }

    public void setWantClientAuth(final boolean wantClientAuth) {
        this.delegate.setWantClientAuth(wantClientAuth);
    }

    public SSLEngineResult unwrap(final ByteBuffer byteBuffer, final ByteBuffer byteBuffer2) throws SSLException {
        // Single-buffer unwrap uses the delegate's unwrap, while the array forms use
        // unwrapBuffers.
        return toResult(this.delegate.unwrap(byteBuffer, byteBuffer2));
    }

    public SSLEngineResult unwrap(final ByteBuffer byteBuffer, final ByteBuffer[] array) throws SSLException {
        // The overloads without a range pass the whole array, offset 0 and its length, to the
        // ranged delegate method.
        return toResult(this.delegate.unwrapBuffers(byteBuffer, array, 0, array.length));
    }

    public SSLEngineResult unwrap(final ByteBuffer byteBuffer, final ByteBuffer[] array, final int n, final int n2) throws SSLException {
        return toResult(this.delegate.unwrapBuffers(byteBuffer, array, n, n2));
    }

    public SSLEngineResult wrap(final ByteBuffer byteBuffer, final ByteBuffer byteBuffer2) throws SSLException {
        return toResult(this.delegate.wrap(byteBuffer, byteBuffer2));
    }

    public SSLEngineResult wrap(final ByteBuffer[] array, final int n, final int n2, final ByteBuffer byteBuffer) throws SSLException {
        return toResult(this.delegate.wrap(array, n, n2, byteBuffer));
    }

    public SSLEngineResult wrap(final ByteBuffer[] array, final ByteBuffer byteBuffer) throws SSLException {
        // Same whole-array expansion as the unwrap overload above.
        return toResult(this.delegate.wrap(array, 0, array.length, byteBuffer));
    }
}
