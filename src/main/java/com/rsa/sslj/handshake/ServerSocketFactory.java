/*
 * Creates SSL server sockets from the context's server socket factory; the three overloads differ
 * only in backlog and bind address. Each socket is configured by one shared helper that forces
 * server mode and applies the context's client authentication, protocols, cipher suites and buffer
 * size. Calling getServerSocketFactory also initializes the context's verifier settings for the
 * server side.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

public final class ServerSocketFactory {

    public static SSLServerSocket createServerSocket(int port, int backlogSize, SSLJContext context) throws IOException {
        SSLServerSocket sock =
            (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port,
                backlogSize);
        configureServerSocket(sock, context);
        
        return sock;
    }
    
    public static SSLServerSocket createServerSocket(int port, int backlogSize, InetAddress bindAddress, SSLJContext context) throws IOException {
        SSLServerSocket sock =
            (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port,
                backlogSize, bindAddress);
        configureServerSocket(sock, context);
        
        return sock;
    }

    public static SSLServerSocket createServerSocket(int port, SSLJContext context) throws IOException {
        SSLServerSocket sock =
            (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        configureServerSocket(sock, context);
        
        return sock;
    }

    private static void configureServerSocket(SSLServerSocket sock, SSLJContext context) throws SocketException {
        sock.setUseClientMode(false);
        
        // Required client authentication takes precedence over requested. When neither is set, no
        // client-auth call is made and the socket keeps its default.
        if ( context.clientAuthSettings.isAuthRequired() )
            sock.setNeedClientAuth(true);
        else if ( context.clientAuthSettings.isAuthRequested() )
            sock.setWantClientAuth(true);
        
        sock.setEnabledProtocols(context.protocolSettings.getVersionNames());
        sock.setEnabledCipherSuites(context.cipherSettings.getSuiteNames());

        sock.setReceiveBufferSize(context.receiveBufferSize);
    }


}
