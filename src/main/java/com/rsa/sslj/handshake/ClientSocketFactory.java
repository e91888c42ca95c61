/*
 * Creates SSL client sockets from an SSLJContext's client socket factory and applies the context's
 * protocol, cipher-suite, buffer and renegotiation settings to each one. Every factory path goes
 * through configureSocketMode, which sets the handshake role before the shared settings.
 * configureSocket applies only the settings and leaves the role as it is.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public final class ClientSocketFactory {

    public static SslSessionImpl createClientSocket(String host, int port, SSLJContext context)
            throws IOException {
        // The cast requires the context's factory to return SslSessionImpl instances; any other
        // socket type fails here with a ClassCastException.
        SslSessionImpl sock = (SslSessionImpl) context.getClientSocketFactory()
                .createSocket(host, port);
        configureSocketMode(sock, context, false);
        return sock;
    }

    public static SslSessionImpl createClientSocket(InetAddress host, int port, SSLJContext context)
            throws IOException {
        SslSessionImpl sock = (SslSessionImpl) context.getClientSocketFactory()
                .createSocket(host, port);
        configureSocketMode(sock, context, false);
        return sock;
    }

    public static SslSessionImpl createClientSocket(Socket socket, SSLJContext context)
            throws IOException {
        // Layers TLS over an already connected socket. The peer's numeric address is passed as the
        // host string, and true makes closing the TLS socket also close the underlying one.
        SslSessionImpl sock = (SslSessionImpl) context.getClientSocketFactory().createSocket(socket,
            socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        configureSocketMode(sock, context, false);
        return sock;
    }

    /**
     * Same layering as the previous overload, except that asServer set to true makes the wrapped
     * socket run the server side of the handshake.
     */
    public static SslSessionImpl createClientSocket(Socket socket, SSLJContext context, boolean asServer)
            throws IOException {
        SslSessionImpl sock = (SslSessionImpl) context.getClientSocketFactory().createSocket(socket,
            socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        configureSocketMode(sock, context, asServer);
        return sock;
    }
    
    public static void configureSocket(SslSessionImpl sock, SSLJContext context) throws SocketException {
        applySocketSettings(sock, context);
    }
    
    private static void configureSocketMode(SslSessionImpl sock, SSLJContext context, boolean asServer)
            throws SocketException {
        // Client mode is the inverse of asServer, so the overloads that pass false always produce
        // client-mode sockets.
        sock.setUseClientMode(!asServer);
        applySocketSettings(sock, context);
    }

    private static void applySocketSettings(SslSessionImpl sock, SSLJContext context)
            throws SocketException {
        sock.setEnabledProtocols(context.protocolSettings.getVersionNames());
        sock.setEnabledCipherSuites(context.cipherSettings.getSuiteNames());
        sock.setReceiveBufferSize(context.receiveBufferSize);
        // The context field named enabled is the one that turns renegotiation on or off.
        sock.setRenegotiationEnabled(context.enabled);
    }

}
