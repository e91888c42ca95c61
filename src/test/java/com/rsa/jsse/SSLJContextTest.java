package com.rsa.jsse;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.rsa.ssl.SSLParams;
import com.rsa.sslj.handshake.SSLJContext;

import org.junit.Test;

/** T6: the SSL-J style context, given a key, a certificate and a trust store, builds working socket factories. */
public class SSLJContextTest {

    @Test
    public void socketFactoriesTalk() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        SSLJContext context = new SSLJContext();
        context.sessionManager.installPkcs8Key(new byte[][] { cert.getEncoded() }, keys.getPrivate().getEncoded(), null);
        context.trustSettings.addCertificate(cert.getEncoded());
        context.setParams(new SSLParams(null));
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.getOutputStream().write(socket.getInputStream().read() + 1);
                socket.getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        try (SSLSocket socket = (SSLSocket) context.getClientSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(41);
            socket.getOutputStream().flush();
            assertEquals(42, socket.getInputStream().read());
        } finally {
            server.close();
        }
    }
}
