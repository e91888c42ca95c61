/*
 * Hands out SSL server sockets that all share one context, and passes the port, backlog and bind
 * address straight to the socket constructors. The cipher suite lists it reports are read from
 * that context's configuration on every call, so they follow the context's FIPS and Suite B modes.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

import com.rsa.jsse.engine.util.ByteUtil;

final class ServerSocketFactoryImpl extends SSLServerSocketFactory
{

    /**
     * Shared by every socket this factory creates; each socket reads its modes and server suites
     * from it when it is constructed.
     */
    private BaseSSLContext context_;
    
    ServerSocketFactoryImpl(BaseSSLContext context) {
        context_ = context;
    }

    /* (non-Javadoc)
     * @see javax.net.ServerSocketFactory#createServerSocket()
     */
    public ServerSocket createServerSocket() throws IOException {
        // The socket is created unbound, so the caller must bind it before accepting connections.
        return new SslServerSocketImpl(context_);
    }
    

    /* (non-Javadoc)
     * @see javax.net.ServerSocketFactory#createServerSocket(int)
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SslServerSocketImpl(context_, port);
    }
    

    /* (non-Javadoc)
     * @see javax.net.ServerSocketFactory#createServerSocket(int, int)
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SslServerSocketImpl(context_, port, backlog);
    }
    

    /* (non-Javadoc)
     * @see javax.net.ServerSocketFactory#createServerSocket(int, int, java.net.InetAddress)
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        return new SslServerSocketImpl(context_, port, backlog, bindAddr);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#getDefaultCipherSuites()
     */
    public String[] getDefaultCipherSuites() {
        // Default suites are the supported set for the current modes, while
        // getSupportedCipherSuites below returns the allowed set.
        return ByteUtil.toStringArray(
                CipherSuite2.getSupportedSuites(
                        context_.getConfig().fipsMode, context_.getConfig().suiteBMode));
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return ByteUtil.toStringArray(
                CipherSuite2.getAllowedSuites(
                        context_.getConfig().fipsMode, context_.getConfig().suiteBMode));
    }
}
