/*
 * Hands out SslSessionImpl sockets, each matching createSocket variant calling the corresponding
 * SslSessionImpl constructor. Variants taking a host string resolve it with InetAddress.getByName
 * first, except the layering variant, which passes the string through. The cipher suite lists come
 * from CipherSuite2, filtered by the context config's FIPS and Suite B settings and converted to
 * string arrays.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import com.rsa.jsse.engine.util.ByteUtil;

/**
 * Every socket it creates shares the same BaseSSLContext. The params-based SslSessionImpl
 * constructors put the engine into client mode.
 */
final class SocketFactoryImpl extends SSLSocketFactory {

	private BaseSSLContext params;

	SocketFactoryImpl(BaseSSLContext params) {
		this.params = params;
	}

	public Socket createSocket() throws IOException {
		return new SslSessionImpl(this.params);
	}

	public Socket createSocket(String host, int port) throws IOException {
		// Name resolution happens here, so an unknown host fails before any socket is created.
		return new SslSessionImpl(this.params, InetAddress.getByName(host), port);
	}

	public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
		return new SslSessionImpl(this.params, InetAddress.getByName(host), port, clientAddress, clientPort);
	}

	public Socket createSocket(InetAddress addr, int port) throws IOException {
		return new SslSessionImpl(this.params, addr, port);
	}

	public Socket createSocket(InetAddress addr, int port, InetAddress clientAddr, int clientPort) throws IOException {
		return new SslSessionImpl(this.params, addr, port, clientAddr, clientPort);
	}

	/**
	 * The host string is kept unresolved, and autoClose decides whether closing the SSL socket
	 * also closes the given socket.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
		return new SslSessionImpl(this.params, socket, host, port, autoClose);
	}

	public String[] getDefaultCipherSuites() {
		// Default suites come from getSupportedSuites.
		List legacySuites = CipherSuite2.getSupportedSuites(params.getConfig().fipsMode,
				params.getConfig().suiteBMode);
		return ByteUtil.toStringArray(legacySuites);
	}

	public String[] getSupportedCipherSuites() {
		// Supported suites come from getAllowedSuites.
		List legacySuites = CipherSuite2.getAllowedSuites(params.getConfig().fipsMode,
				params.getConfig().suiteBMode);
		return ByteUtil.toStringArray(legacySuites);
	}
}
