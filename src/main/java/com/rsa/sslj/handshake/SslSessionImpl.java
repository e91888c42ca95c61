/*
 * Wraps a plain Socket as an SSLSocket, sending all application data through an SslSocketIo that
 * drives an SSLRecordEngine; the record input and output streams both read and write via that
 * SslSocketIo. Every constructor chains down to the private one that wires the socket, engine,
 * SslSocketIo and streams together. Constructors that take a BaseSSLContext create a fresh engine
 * and put it in client mode, and a known host is registered with the engine as the peer. Socket
 * options and address queries go straight to the plain socket, while suite, protocol and
 * client-auth settings go to the engine.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket layered over a plain socket. The <code>startHandshake</code> is used to negotiate the SSL parameters between the
 * client and server.
 */
public final class SslSessionImpl extends SSLSocket {
	private final SSLRecordEngine engine;
	private final Socket socket;
	private final SslSocketIo socketIo;

	private final InputStream inputStream;
	private final OutputStream outputStream;

	SslSessionImpl(BaseSSLContext params) throws IOException {
		// The default factory's socket is unconnected and the host is null, so no peer is set
		// until connect.
		this(params, SocketFactory.getDefault().createSocket(), (String) null, -1, true);
	}

	SslSessionImpl(BaseSSLContext params, InetAddress host, int port) throws IOException {
		// The default factory connects at once, and the same host and port are then recorded as
		// the engine's peer.
		this(params, SocketFactory.getDefault().createSocket(host, port), host, port, true);
	}

	SslSessionImpl(BaseSSLContext params, InetAddress host, int port, InetAddress clientAddress, int clientPort) throws IOException {
		this(params, SocketFactory.getDefault().createSocket(host, port, clientAddress, clientPort), host, port, true);
	}

	SslSessionImpl(BaseSSLContext params, Socket socket, String host, int port, boolean autoClose) {
		this(new SSLRecordEngine(params), socket, host, port, autoClose);
		// Client mode is set only after the chained constructor has built the engine and its I/O.
		this.engine.setClientMode(true);
	}

	SslSessionImpl(BaseSSLContext params, Socket socket, InetAddress host, int port, boolean autoClose) {
		this(new SSLRecordEngine(params), socket, host, port, autoClose);
		this.engine.setClientMode(true);
	}

	SslSessionImpl(SSLRecordEngine engine, Socket socket, String host, int port, boolean autoClose) {
		this(engine, socket, autoClose);
		if (host != null) {
			this.engine.setPeer(host, port);
		}
	}

	SslSessionImpl(SSLRecordEngine engine, Socket socket, InetAddress host, int port, boolean autoClose) {
		this(engine, socket, autoClose);
		if (host != null) {
			this.engine.setPeer(toHost(host), port);
		}
	}

	private SslSessionImpl(SSLRecordEngine engine, Socket socket, boolean autoClose) {
		this.engine = engine;
		this.socket = socket;
		// The engine and socket must be assigned before SslSocketIo is built from them, and both
		// streams wrap that one SslSocketIo.
		this.socketIo = new SslSocketIo(this.socket, this.engine, autoClose, this);
		this.inputStream = new RecordInputStream(this.socketIo);
		this.outputStream = new RecordOutputStream(this.socketIo);
	}

	private static String toHost(InetAddress address) {
		if (address == null) {
			return null;
		}
		String host = address.toString();
		int slash = host.indexOf("/");
		if (slash < 1) {
			return address.getHostAddress();
		} else {
			return host.substring(0, slash);
		}
	}

	public SSLSession getSessionAfterHandshake() {
		try {
			// This uses performHandshake, whereas getSession uses startHandshake; both return
			// NULL_SESSION when the handshake throws IOException.
			this.socketIo.performHandshake();
		} catch (IOException ioEx) {
			return SessionEntry.NULL_SESSION;
		}
		return this.engine.getSession();
	}

	public void setRenegotiationEnabled(boolean flag) {
		this.engine.setRenegotiationEnabled(flag);
	}

	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
		this.socketIo.addHandshakeListener(listener);
	}

	@Override
	public void bind(SocketAddress localAddr) throws IOException {
		this.socket.bind(localAddr);

	}

	@Override
	public void close() throws IOException {
		this.socketIo.close();

	}

	@Override
	public void connect(SocketAddress remoteAddr) throws IOException {
		// A timeout of 0 means wait without limit, as Socket.connect defines it.
		this.connect(remoteAddr, 0);
	}

	@Override
	public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
		this.socket.connect(remoteAddr, timeout);

		// After connecting, the peer is recorded from an unresolved address's host name or, if
		// resolved, via toHost. Other SocketAddress types leave the peer unchanged.
		if (remoteAddr instanceof InetSocketAddress) {
			InetSocketAddress remote = (InetSocketAddress) remoteAddr;
			String host = null;
			if (remote.isUnresolved()) {
				host = remote.getHostName();
			} else {
				host = toHost(remote.getAddress());
			}
			if (host != null) {
				this.engine.setPeer(host, remote.getPort());
			}
		}
	}

	@Override
	public SocketChannel getChannel() {
		return null;
	}

	@Override
	public boolean getEnableSessionCreation() {
		return this.engine.isSessionCreation();
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return this.engine.getEnabledCipherSuites();
	}

	@Override
	public String[] getEnabledProtocols() {
		return this.engine.getEnabledProtocols();
	}

	@Override
	public InetAddress getInetAddress() {
		return this.socket.getInetAddress();
	}

	@Override
	public InputStream getInputStream() {
		return this.inputStream;
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return this.socket.getKeepAlive();
	}

	@Override
	public InetAddress getLocalAddress() {
		return this.socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return this.socket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return this.socket.getLocalSocketAddress();
	}

	@Override
	public boolean getNeedClientAuth() {
		return this.engine.isNeedClientAuth();
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		// Out-of-band data is rejected for SSL sockets.
		throw new SocketException("This method is not supported by SSLSockets");
	}

	@Override
	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	@Override
	public int getPort() {
		return this.socket.getPort();
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		return this.socket.getReceiveBufferSize();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return this.socket.getRemoteSocketAddress();
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return this.socket.getReuseAddress();
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		return this.socket.getSendBufferSize();
	}

	@Override
	public SSLSession getSession() {
		try {
			// The session is fetched only after startHandshake; an IOException is swallowed and
			// NULL_SESSION is returned.
			this.socketIo.startHandshake();
		} catch (IOException ioEx) {
			return SessionEntry.NULL_SESSION;
		}
		return this.engine.getSession();
	}

	@Override
	public int getSoLinger() throws SocketException {
		return this.socket.getSoLinger();
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return this.socket.getSoTimeout();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.engine.getSupportedCipherSuites();
	}

	@Override
	public String[] getSupportedProtocols() {
		return this.engine.getSupportedProtocols();
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return this.socket.getTcpNoDelay();
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return this.socket.getTrafficClass();
	}

	@Override
	public boolean getUseClientMode() {
		return this.engine.isClientMode();
	}

	@Override
	public boolean getWantClientAuth() {
		return this.engine.isWantClientAuth();
	}

	@Override
	public boolean isBound() {
		return this.socket.isBound();
	}

	@Override
	public boolean isClosed() {
		// Closed state comes from SslSocketIo, not from the plain socket.
		return !this.socketIo.isOpen();
	}

	@Override
	public boolean isConnected() {
		return this.socket.isConnected();
	}

	@Override
	public boolean isInputShutdown() {
		return this.socketIo.isInboundClosed();
	}

	@Override
	public boolean isOutputShutdown() {
		return this.socketIo.isOutboundClosed();
	}

	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		this.socketIo.removeHandshakeListener(listener);
	}

	@Override
	public void sendUrgentData(int urgentFlag) throws SocketException {
		throw new SocketException("This method is not supported by SSLSockets");
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
		this.engine.setSessionCreation(flag);
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
		this.engine.setEnabledCipherSuites(suites);
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
		this.engine.setEnabledProtocols(protocols);
	}

	@Override
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		this.socket.setKeepAlive(keepAlive);
	}

	@Override
	public void setNeedClientAuth(boolean flag) {
		this.engine.setNeedClientAuth(flag);
	}

	@Override
	public void setOOBInline(boolean oobinline) throws SocketException {
		throw new SocketException("This method is not supported by SSLSockets");
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		this.socket.setReceiveBufferSize(size);
	}

	@Override
	public void setReuseAddress(boolean reuse) throws SocketException {
		this.socket.setReuseAddress(reuse);
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		this.socket.setSendBufferSize(size);
	}

	@Override
	public void setSoLinger(boolean on, int timeout) throws SocketException {
		this.socket.setSoLinger(on, timeout);
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		this.socket.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(boolean noDelay) throws SocketException {
		this.socket.setTcpNoDelay(noDelay);
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		this.socket.setTrafficClass(tc);
	}

	@Override
	public void setUseClientMode(boolean flag) {
		this.engine.setClientMode(flag);
	}

	@Override
	public void setWantClientAuth(boolean flag) {
		this.engine.setWantClientAuth(flag);
	}

	@Override
	public void shutdownInput() {
		// Only SslSocketIo is marked closed inbound; the plain socket is not shut down here.
		this.socketIo.setInboundClosed();
	}

	@Override
	public void shutdownOutput() throws IOException {
		this.socketIo.shutdownOutput();
	}

	@Override
	public void startHandshake() throws IOException {
		// Unlike getSession, an IOException here reaches the caller; finishHandshake runs before
		// the zero-length write through SslSocketIo.
		this.socketIo.finishHandshake();
		this.socketIo.write(new byte[0], 0, 0);
	}

	public String toString() {
		// The engine's session is read directly, without triggering a handshake, so it can be null
		// and is checked before use.
		SSLSession session = this.engine.getSession();
		boolean client = this.getUseClientMode();
		String info = "";
		StringBuilder sb = null;
		if (client) {
			sb = new StringBuilder("ClientMode");
			if (session != null) {
				info = new StringBuilder().append(", CipherSuite: ").append(session.getCipherSuite()).append(", Protocol: ")
						.append(session.getProtocol()).toString();

			}
		} else {
			// Server mode also reports both client-auth flags, for example "ServerMode,
			// wantClientAuth: false, needClientAuth: true".
			sb = new StringBuilder("ServerMode, wantClientAuth: ");
			sb.append(getWantClientAuth());
			sb.append(", needClientAuth: ");
			sb.append(getNeedClientAuth());
			if (session != null) {
				info = new StringBuilder().append(", CipherSuite: ").append(session.getCipherSuite()).append(", Protocol: ")
						.append(session.getProtocol()).toString();
			}
		}
		sb.append(info);
		return sb.toString();
	}
}
