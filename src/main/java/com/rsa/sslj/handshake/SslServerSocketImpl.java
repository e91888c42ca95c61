/*
 * Listens for TCP connections and turns each accepted one into an SSL session object driven by a
 * fresh SSLRecordEngine. Client-auth mode, session creation, protocols and cipher suites are held
 * on the socket under its monitor. They are changed through synchronized setters and applied to
 * each new engine inside accept. Initial protocols and suites come from the context's FIPS and
 * Suite B modes, with suites narrowed to those the context offers for servers; both modes are
 * fixed when the socket is built.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocket;

/**
 * Implementation is based on {@link javax.net.ServerSocket}
 */
public final class SslServerSocketImpl extends SSLServerSocket
{
    /**
     * After any setter call at most one of this and needClientAuth is true, since each of the two
     * setters clears the other.
     */
    private boolean wantClientAuth;
    
    private boolean needClientAuth;
    
    private boolean sessionCreationEnabled;
    
    private BaseSSLContext context;
    
    /**
     * setEnabledProtocols leaves this list sorted.
     */
    private List enabledProtocols;
    
    /**
     * Narrowed to the context's server suites both at construction and on every set.
     */
    private List enabledCipherSuites;
    
    private boolean useClientMode;
    
    /**
     * Both modes are copied from the context once in initialize and never change, so the
     * getSupported methods read them without the lock.
     */
    private FIPS140Mode fipsMode;
    
    private SuiteBMode suiteBMode;

    /**
     * Creates an unbound socket, so bind must be called before accept.
     */
    public SslServerSocketImpl(BaseSSLContext ctx) throws IOException
    {
        initialize(ctx);
    }

    public SslServerSocketImpl(BaseSSLContext ctx, int port) throws IOException
    {
        super(port);
        initialize(ctx);
    }

    public SslServerSocketImpl(BaseSSLContext ctx, int port, int backlog) throws IOException
    {
        super(port, backlog);
        initialize(ctx);
    }
    
    public SslServerSocketImpl(BaseSSLContext ctx, int port, int backlog, InetAddress bindAddr) throws IOException
    {
        super(port, backlog, bindAddr);
        initialize(ctx);
    }

    /**
     * Runs after the superclass constructor; session creation starts enabled, while both
     * client-auth flags and client mode start false.
     */
    private void initialize(BaseSSLContext ctx) {
        this.context = ctx;
        this.fipsMode = this.context.getConfig().fipsMode;
        this.suiteBMode = this.context.getConfig().suiteBMode;
        
        this.enabledProtocols = ProtocolVersion.getAllowedTlsVersions(fipsMode, suiteBMode);
        this.enabledCipherSuites = CipherSuite2.getSupportedSuites(fipsMode, suiteBMode);
        
        // Keep only the suites the context offers on the server side.
        CipherSuite2.intersect(this.enabledCipherSuites, this.context.getServerSuites());
        
        this.sessionCreationEnabled = true;
    }
    
    public Socket accept() throws IOException
    {
        // Blocks outside the lock, so setters on this socket are not held up while waiting for a
        // connection.
        Socket socket = super.accept();
        
        // Configure a new engine with this server socket's settings
        SSLRecordEngine engine = new SSLRecordEngine(this.context);
        // The settings are read as one consistent set under the lock, and the engine is configured
        // for this connection only.
        synchronized (this)
        {
        engine.setClientMode(this.useClientMode);
        engine.setSessionCreation(this.sessionCreationEnabled);
        
        // wantClientAuth is true means needClientAuth is false
        if (wantClientAuth)
        {
            engine.setWantClientAuth(wantClientAuth);            
        }
        else if (needClientAuth)
        {
            // When neither flag is set, neither setter is called, so the engine's own client-auth
            // defaults stay in place.
            engine.setNeedClientAuth(needClientAuth);
        }
        engine.setProtocolList(enabledProtocols);   
        engine.setCipherSuiteList(enabledCipherSuites);
        }
        // The accepted socket and its remote address and port are passed to the session object
        // returned to the caller.
        return new SslSessionImpl(engine, socket, socket.getInetAddress(), socket.getPort(), true);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getEnableSessionCreation()
     */
    public synchronized boolean getEnableSessionCreation() {
        return this.sessionCreationEnabled;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getEnabledCipherSuites()
     */
    public synchronized String[] getEnabledCipherSuites() {
        return ByteUtil.toStringArray(this.enabledCipherSuites);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getEnabledProtocols()
     */
    public synchronized String[] getEnabledProtocols() {
        return ByteUtil.toStringArray(this.enabledProtocols);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getNeedClientAuth()
     */
    synchronized public boolean getNeedClientAuth() {
        return this.needClientAuth;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        // Lists every suite the two modes allow, not only those the server context offers.
        return ByteUtil.toStringArray(CipherSuite2.getAllowedSuites(fipsMode, suiteBMode));
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getSupportedProtocols()
     */
    public String[] getSupportedProtocols() {
        return ByteUtil.toStringArray(ProtocolVersion.getAllowedVersions(fipsMode, suiteBMode));
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getUseClientMode()
     */
    synchronized public boolean getUseClientMode() {
        return this.useClientMode;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#getWantClientAuth()
     */
    synchronized public boolean getWantClientAuth() {
        return this.wantClientAuth;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setEnableSessionCreation(boolean)
     */
    synchronized public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.sessionCreationEnabled = enableSessionCreation;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setEnabledCipherSuites(java.lang.String[])
     */
    synchronized public void setEnabledCipherSuites(String[] suites) {
        // A null array is rejected before any change, so the previous list stays in force.
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        }
        enabledCipherSuites = CipherSuite2.getByNames(suites);
        CipherSuite2.validateSuiteB(suiteBMode, enabledCipherSuites);
        
        // Keep only the suites the context offers on the server side.
        enabledCipherSuites.retainAll(context.getServerSuites());
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setEnabledProtocols(java.lang.String[])
     */
    synchronized public void setEnabledProtocols(String[] protocols) {
        // The names are filtered by the two modes, cut to the allowed versions, then sorted by the
        // entries' natural order.
        enabledProtocols = ProtocolVersion.filterProtocols(protocols, fipsMode, suiteBMode);
        
        List allowedProtocols = ProtocolVersion.getAllowedVersions(fipsMode, suiteBMode);
        enabledProtocols.retainAll(allowedProtocols);
        
        Collections.sort(enabledProtocols);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setNeedClientAuth(boolean)
     */
    synchronized public void setNeedClientAuth(boolean needClientAuth) {
        // Clears want so that accept passes only this flag to the engine.
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = false;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setUseClientMode(boolean)
     */
    synchronized public void setUseClientMode(boolean mode) {
        this.useClientMode = mode;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocket#setWantClientAuth(boolean)
     */
    synchronized public void setWantClientAuth(boolean wantClientAuth) {
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = false;
    }
    
    synchronized public String toString() {
        return "wantClientAuth: " + wantClientAuth + ", needClientAuth: " + needClientAuth + 
        ", sessionCreationEnabled: " + sessionCreationEnabled + "\n  enabledProtocols: " + enabledProtocols.toString() +
        "\n  enabledCipherSuites: " + enabledCipherSuites.toString();
    }

}
