/*
 * Tests the provider as both TLS client and server. context builds one SSLContext that holds a key
 * and trusts its own certificate, so one context can play either role. Socket tests run a loopback
 * server thread, from serve or inline, and connect from the client side. Engine tests pair a
 * client and a server SSLEngine through handshake, which moves records between them in memory.
 * Covered: resumption, an external session cache, PSK, buffer offsets, invalidation, and RSA key
 * transport with the JDK client.
 */
package com.rsa.jsse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.rsa.sslj.handshake.SessionContextImpl;

import org.junit.Test;

/**
 * The provider's client against the provider's own server on loopback, the second connection
 * resuming the session; two of the provider's SSLEngines handshake and exchange data.
 */
public class JsseServerTest {

    /**
     * Used both when storing the key entry and when the key manager factory reads it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** One SSLContext with the key and (as trust anchor) its certificate: serves and trusts itself. */
    static SSLContext context(KeyPair keys, X509Certificate cert) throws Exception {
        JsseProvider provider = new JsseProvider();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        // No SecureRandom is passed, so the context uses its default source.
        context.init(keyManagers(keys, cert), tmf.getTrustManagers(), null);
        return context;
    }

    static KeyManager[] keyManagers(KeyPair keys, X509Certificate cert) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), PASSWORD, new X509Certificate[] { cert });
        // Key managers come from the provider itself, not SunJSSE as in JsseProviderTest.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", new JsseProvider());
        kmf.init(keyStore, PASSWORD);
        return kmf.getKeyManagers();
    }

    /** An empty trust-manager array stands for the default trust managers, as null does. */
    @Test
    public void emptyTrustManagersTakeTheDefaults() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
        // This context, with the empty trust-manager array, is the server below; the client is a
        // full context trusting cert.
        context.init(keyManagers(keys, cert), new TrustManager[0], null);
        handshake(context(keys, cert), context);
    }

    @Test
    public void ownServerAnswersAndResumesSession() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        SSLContext context = context(keys, JsseProviderTest.selfSigned(keys));
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        // Answers two connections in turn. Exceptions are only printed, so a failure here shows on
        // the client as a read error or timeout.
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket socket = (SSLSocket) server.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                        OutputStream out = socket.getOutputStream();
                        out.write((line.toUpperCase() + "\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        byte[][] ids = new byte[2][];
        try {
            for (int i = 0; i < 2; i++) {
                // Both connections come from one context, whose client session cache lets the
                // second handshake offer the first session.
                try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                    socket.setSoTimeout(10000);
                    OutputStream out = socket.getOutputStream();
                    out.write("hello tls\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    assertEquals("HELLO TLS", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                    ids[i] = socket.getSession().getId();
                }
            }
        } finally {
            server.close();
        }
        // A 32-byte ID repeated on the second connection shows it resumed the first session
        // instead of making a new one.
        assertEquals(32, ids[0].length);
        assertArrayEquals(ids[0], ids[1]);
    }

    /**
     * A server on loopback that answers each of n connections' byte with the next one. The suites, if
     * given, are set before the thread starts.
     */
    static SSLServerSocket serve(SSLServerSocketFactory factory, final int n, String... suites) throws Exception {
        // Suites are set before the thread starts accepting, so every handshake sees them.
        final SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(0, n, InetAddress.getByName("127.0.0.1"));
        if (suites.length > 0) {
            server.setEnabledCipherSuites(suites);
        }
        Thread thread = new Thread(() -> {
            // Each connection reads one byte and writes it back plus one; an exception on one
            // connection is printed and the loop moves on.
            for (int i = 0; i < n; i++) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.getOutputStream().write(socket.getInputStream().read() + 1);
                    socket.getOutputStream().flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * Sends 41 and expects 42, then returns the session ID so callers can tell a resumed session
     * from a new one.
     */
    static byte[] connect(SSLSocketFactory factory, int port) throws Exception {
        try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(41);
            socket.getOutputStream().flush();
            assertEquals(42, socket.getInputStream().read());
            return socket.getSession().getId();
        }
    }

    /** A server context with an external session cache, the client with a context of its own. */
    @Test
    public void externalSessionCacheResumesAndRejectsOtherContexts() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        // Keyed by Arrays.toString because byte arrays compare by identity, so an equal ID in
        // another array would miss a map keyed by the array.
        final Map<String, byte[]> store = new HashMap<>();
        final List<SSLSessionCache.ErrorType> errors = new ArrayList<>();
        SSLSessionCache cache = new SSLSessionCache() {
            public byte[] getSession(byte[] id) { return store.get(Arrays.toString(id)); }
            public void putSession(byte[] id, byte[] data) { store.put(Arrays.toString(id), data); }
            public void removeSession(byte[] id) { store.remove(Arrays.toString(id)); }
            public void onError(byte[] contextId, ErrorType type, String message) { errors.add(type); }
        };
        SSLContext serverContext = context(keys, cert);
        // The client has its own context, and so a session cache apart from the server's.
        SSLContext client = context(keys, cert);
        SSLSessionCache.setExternalSessionCache(serverContext, new byte[] { 1 }, cache);
        // Three connections: two under context id 1, the third after the id changes.
        SSLServerSocket server = serve(serverContext.getServerSocketFactory(), 3);
        try {
            byte[] first = connect(client.getSocketFactory(), server.getLocalPort());
            assertArrayEquals(first, connect(client.getSocketFactory(), server.getLocalPort()));
            // One entry: the resumed handshake stored no second session.
            assertEquals(1, store.size());
            assertTrue(errors.isEmpty());

            // The stored session belongs to context 1: read under another context id it is refused.
            SSLSessionCache.setExternalSessionCache(serverContext, new byte[] { 2 }, cache);
            // Under id 2 the stored session is refused and reported once to onError, and a new
            // session with a different ID is made.
            assertFalse(Arrays.equals(first, connect(client.getSocketFactory(), server.getLocalPort())));
            assertEquals(Arrays.asList(SSLSessionCache.ErrorType.INVALID_CONTEXT_ID), errors);
        } finally {
            server.close();
        }
    }

    /** A setter called while another thread waits in accept() returns without a client connecting. */
    @Test
    public void settersDoNotWaitForAccept() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        SSLContext context = context(keys, JsseProviderTest.selfSigned(keys));
        final SSLServerSocket server = serve(context.getServerSocketFactory(), 1);
        try {
            // Gives the server thread time to block in accept before the setter runs.
            Thread.sleep(500);
            // The setter runs on another thread with a two-second limit; if it waited for accept,
            // get would throw TimeoutException.
            CompletableFuture.runAsync(() -> server.setEnabledCipherSuites(server.getEnabledCipherSuites())).get(2, TimeUnit.SECONDS);
            // The one connection the server accepts also ends its thread.
            connect(context.getSocketFactory(), server.getLocalPort());
        } finally {
            server.close();
        }
    }

    @Test
    public void pskClientAndServer() throws Exception {
        PSKManagerFactoryParameters keys = new PSKManagerFactoryParameters();
        // One identity with a 16-byte key; one context serves both sides, so client and server
        // hold the same identity and key.
        keys.addClientIDandKey("client1".getBytes(StandardCharsets.US_ASCII), new byte[16]);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PSK", new JsseProvider());
        kmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
        context.init(kmf.getKeyManagers(), null, null);
        String[] suites = { "TLS_PSK_WITH_AES_128_GCM_SHA256" };
        SSLServerSocket server = serve(context.getServerSocketFactory(), 1, suites);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            socket.setSoTimeout(10000);
            // Both ends allow only the PSK suite, so no certificate is involved and the negotiated
            // suite can be checked.
            socket.setEnabledCipherSuites(suites);
            socket.getOutputStream().write(41);
            socket.getOutputStream().flush();
            assertEquals(42, socket.getInputStream().read());
            assertEquals(suites[0], socket.getSession().getCipherSuite());
        } finally {
            server.close();
        }
    }

    @Test
    public void enginesHandshakeAndExchangeData() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        SSLContext context = context(keys, JsseProviderTest.selfSigned(keys));
        SSLEngine[] engines = handshake(context, context);
        // One full handshake leaves both engines with the same session ID.
        assertArrayEquals(engines[0].getSession().getId(), engines[1].getSession().getId());
    }

    /** After the handshake, wrap gathers from and unwrap scatters into an array at an offset. */
    @Test
    public void enginesWrapAndUnwrapAtAnArrayOffset() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        SSLContext context = context(keys, JsseProviderTest.selfSigned(keys));
        SSLEngine[] engines = handshake(context, context);
        SSLEngine client = engines[0];
        SSLEngine server = engines[1];
        ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
        // Offset 1 and length 1 skip the empty srcs[0], so wrap reads only the two bytes of "hi".
        ByteBuffer[] srcs = { ByteBuffer.allocate(0), ByteBuffer.wrap("hi".getBytes(StandardCharsets.US_ASCII)) };
        SSLEngineResult result = client.wrap(srcs, 1, 1, net);
        assertEquals(Status.OK, result.getStatus());
        assertEquals(2, result.bytesConsumed());
        // flip makes the written record readable for unwrap.
        net.flip();
        // dsts[0] lies outside offset 1 and length 1 and gets nothing; the plaintext lands in
        // dsts[1], whose position marks its end.
        ByteBuffer[] dsts = { ByteBuffer.allocate(8), ByteBuffer.allocate(server.getSession().getApplicationBufferSize()) };
        assertEquals(Status.OK, server.unwrap(net, dsts, 1, 1).getStatus());
        assertEquals("hi", new String(dsts[1].array(), 0, dsts[1].position(), StandardCharsets.US_ASCII));
    }

    /**
     * Invalidating a server session (no peer host) and then asking isValid; invalidating the first of
     * two client sessions to one host:port keeps the second findable by address.
     */
    @Test
    public void invalidatedSessionsLeaveTheCache() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        SSLContext context = context(keys, cert);
        SSLSession[] sessions = new SSLSession[2];
        SSLSession server = null;
        for (int i = 0; i < 2; i++) {
            // A new server context each time, so the second handshake makes a new session.
            SSLEngine[] engines = handshake(context, context(keys, cert));
            sessions[i] = engines[0].getSession();
            server = engines[1].getSession();
        }
        server.invalidate();
        assertFalse(server.isValid());
        sessions[0].invalidate();
        assertSame(sessions[1], ((SessionContextImpl) context.getClientSessionContext()).getSessionByAddress("127.0.0.1", 4433));
    }

    /** A client engine of one context and a server engine of the other, after exchange. */
    private static SSLEngine[] handshake(SSLContext clientContext, SSLContext serverContext) throws Exception {
        // Host and port are only a peer hint: no connection is made, but the client session cache
        // files the session under them.
        SSLEngine client = clientContext.createSSLEngine("127.0.0.1", 4433);
        client.setUseClientMode(true);
        SSLEngine server = serverContext.createSSLEngine();
        server.setUseClientMode(false);
        exchange(client, server);
        return new SSLEngine[] { client, server };
    }

    /** Two engines handshake; the client sends "ping", the server "pong". */
    private static void exchange(SSLEngine client, SSLEngine server) throws Exception {
        // Each buffer holds four packets of the larger packet size, so several records can queue
        // before they are read.
        int size = Math.max(client.getSession().getPacketBufferSize(), server.getSession().getPacketBufferSize());
        ByteBuffer toServer = ByteBuffer.allocate(size * 4);
        ByteBuffer toClient = ByteBuffer.allocate(size * 4);
        ByteBuffer clientIn = ByteBuffer.allocate(size * 4);
        ByteBuffer serverIn = ByteBuffer.allocate(size * 4);
        ByteBuffer clientOut = ByteBuffer.wrap("ping".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer serverOut = ByteBuffer.wrap("pong".getBytes(StandardCharsets.US_ASCII));
        client.beginHandshake();
        server.beginHandshake();
        // At most 200 rounds, stopping once each side has received its 4 bytes; if the limit is
        // hit, the assertions below fail on the partial text.
        for (int i = 0; i < 200 && (clientIn.position() < 4 || serverIn.position() < 4); i++) {
            // wrap produces handshake records first and the application bytes once the handshake
            // allows, so the same calls drive both stages.
            client.wrap(clientOut, toServer);
            server.wrap(serverOut, toClient);
            // Flip for reading and unwrap; compact then keeps any unread partial record at the
            // front and frees room for the next wrap.
            toServer.flip();
            toClient.flip();
            client.unwrap(toClient, clientIn);
            server.unwrap(toServer, serverIn);
            toServer.compact();
            toClient.compact();
            // Without running delegated tasks the engines would stay in NEED_TASK and the loop
            // would make no progress.
            runTasks(client);
            runTasks(server);
        }
        assertEquals("pong", new String(clientIn.array(), 0, clientIn.position(), StandardCharsets.US_ASCII));
        assertEquals("ping", new String(serverIn.array(), 0, serverIn.position(), StandardCharsets.US_ASCII));
    }

    /**
     * With RSA key transport: the provider's server socket and server engine decrypt the
     * premaster of the JDK's client and of the provider's own.
     */
    @Test
    public void rsaKeyTransportServesJdkAndOwnClients() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        SSLContext context = context(keys, cert);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", cert);
        // The JDK client trusts cert through SunJSSE's own PKIX trust manager.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        SSLContext jdk = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        jdk.init(null, tmf.getTrustManagers(), null);
        // Two RSA key-transport suites, one CBC with SHA-256 and one GCM with SHA-384, each used
        // with the JDK client and the provider's client.
        for (String suite : new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384" }) {
            for (SSLContext client : new SSLContext[] { jdk, context }) {
                // A fresh one-connection server per round, limited to the suite, so it must
                // decrypt the premaster this client sent.
                SSLServerSocket server = serve(context.getServerSocketFactory(), 1, suite);
                try {
                    connect(client.getSocketFactory(), server.getLocalPort());
                } finally {
                    server.close();
                }
                SSLEngine engine = context.createSSLEngine();
                engine.setUseClientMode(false);
                // Only the server engine is restricted; its one allowed suite decides what is
                // negotiated, which the assertion checks.
                engine.setEnabledCipherSuites(new String[] { suite });
                SSLEngine clientEngine = client.createSSLEngine("127.0.0.1", 4433);
                clientEngine.setUseClientMode(true);
                exchange(clientEngine, engine);
                assertEquals(suite, engine.getSession().getCipherSuite());
            }
        }
    }

    /**
     * Runs each delegated task on the calling thread until the engine stops reporting NEED_TASK or
     * hands out no more tasks.
     */
    private static void runTasks(SSLEngine engine) {
        Runnable task;
        while (engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK && (task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }
}
