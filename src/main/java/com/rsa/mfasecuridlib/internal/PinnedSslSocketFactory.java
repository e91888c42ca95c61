/*
 * SSLSocketFactory wrapper that passes socket creation and cipher-suite queries to a delegate
 * factory. It sets the enabled protocols of every socket it creates to a configured list. When
 * filterSupported is true, the list is first cut down to the protocols the socket supports,
 * keeping the configured order. Each createSocket variant casts the delegate's socket to
 * SSLSocket, so the delegate must return SSL sockets or a ClassCastException is thrown.
 */
package com.rsa.mfasecuridlib.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PinnedSslSocketFactory extends SSLSocketFactory {

    /**
     * Protocol names passed to setEnabledProtocols on every new socket, unless filtering removes
     * some.
     */
    public String[] protocols;

    public SSLSocketFactory delegate;

    // To track whether to check SSLSocket.getSupportedProtocols before calling setEnabledProtocols.
    public final boolean filterSupported;

    public PinnedSslSocketFactory(SSLSocketFactory delegate, String[] enabledProtocols, boolean filterSupported) {
        this.protocols = enabledProtocols;
        this.delegate = delegate;
        this.filterSupported = filterSupported;
    }

    //set enabled protocols
    public final void applyProtocols(SSLSocket socket) {
        // Filtering works on a local copy, so the configured list stays the same for later
        // sockets.
        String[] protocols = this.protocols;
        if (filterSupported) {
            String[] supportedProtocols = socket.getSupportedProtocols();

            List<String> enabledProtocols = new ArrayList<>();
            List<String> supportedProtocolList = Arrays.asList(supportedProtocols);

            // Example: configured {TLSv1.3, TLSv1.2} and supported {TLSv1, TLSv1.1, TLSv1.2} leave
            // {TLSv1.2}.
            for (String protocol : protocols) {
                if (supportedProtocolList.contains(protocol)) {
                    enabledProtocols.add(protocol);
                }
            }
            protocols = enabledProtocols.toArray(new String[enabledProtocols.size()]);
        }
        // setEnabledProtocols throws IllegalArgumentException for a name the socket does not
        // support, which filtering avoids.
        socket.setEnabledProtocols(protocols);
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket; the protocols are set before the caller connects it.
        SSLSocket socket = (SSLSocket) delegate.createSocket();
        applyProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        applyProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        SSLSocket socket =
                (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        applyProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        applyProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
            throws IOException {
        SSLSocket socket =
                (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        applyProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers SSL over the existing socket s; autoClose decides whether closing this socket
        // also closes s.
        SSLSocket socket = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
        applyProtocols(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are not changed, only protocols, so these answers come straight from the
        // delegate.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
