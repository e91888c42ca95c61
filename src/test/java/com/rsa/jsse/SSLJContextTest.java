/*
 * Checks the SSL-J handshake context and its helpers by running real handshakes between a local
 * server socket and a client in the same JVM. One test builds an SSLJContext from a generated RSA
 * key and a self-signed certificate and connects its client and server factories. Another test
 * turns on handshake debugging through system properties, reloads LoggingConfig, and checks that
 * the log file records both sides of the ClientHello. The last test captures the version report
 * that SSLJVersion.main prints.
 */
package com.rsa.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocket;

import com.rsa.ssl.SSLParams;
import com.rsa.sslj.handshake.SSLJContext;

import org.junit.Test;

/** The SSL-J style context, given a key, a certificate and a trust store, builds working socket factories. */
public class SSLJContextTest {

    @Test
    public void socketFactoriesTalk() throws Exception {
        KeyPair keys = JsseProviderTest.rsaKeys();
        X509Certificate cert = JsseProviderTest.selfSigned(keys);
        SSLJContext context = new SSLJContext();
        // The chain holds a single DER certificate, and the private key goes in as its standard
        // PKCS#8 encoding.
        context.sessionManager.installPkcs8Key(new byte[][] { cert.getEncoded() }, keys.getPrivate().getEncoded(), null);
        // Trusting the same self-signed certificate is what lets the client accept the server's
        // chain.
        context.trustSettings.addCertificate(cert.getEncoded());
        context.setParams(new SSLParams(null));
        SSLServerSocket server = JsseServerTest.serve(context.getServerSocketFactory(), 1);
        try {
            JsseServerTest.connect(context.getClientSocketFactory(), server.getLocalPort());
        } finally {
            server.close();
        }
    }

    /** The javax.net.debug property and the log file property, read again through LoggingConfig, log a handshake. */
    @Test
    public void debugLogGoesToTheLogFile() throws Exception {
        File log = File.createTempFile("sslj", ".log");
        KeyPair keys = JsseProviderTest.rsaKeys();
        javax.net.ssl.SSLContext context = JsseServerTest.context(keys, JsseProviderTest.selfSigned(keys));
        // Both properties are set before reInitializeLogProperties, because the test relies on
        // that call to read them again.
        System.setProperty("javax.net.debug", "ssl");
        System.setProperty(LoggingConfig.LOGFILE_PROP, log.getPath());
        try {
            LoggingConfig.reInitializeLogProperties();
            SSLServerSocket server = JsseServerTest.serve(context.getServerSocketFactory(), 1);
            try {
                JsseServerTest.connect(context.getSocketFactory(), server.getLocalPort());
            } finally {
                server.close();
            }
        } finally {
            System.clearProperty("javax.net.debug");
            System.clearProperty(LoggingConfig.LOGFILE_PROP);
            LoggingConfig.closeLogStream();
            LoggingConfig.reInitializeLogProperties();
        }
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Client and server run in one process and share one log, so the client's write and the
        // server's read of the same message both appear in it.
        assertTrue(text.contains("***WRITE ClientHelloMessage"));
        assertTrue(text.contains("***READ ClientHelloMessage"));
    }

    /** The version report says which crypto is available: no FIPS 140 module here. */
    @Test
    public void versionReportTellsFipsState() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failure in main cannot
        // leave stdout redirected.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SSLJVersion.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String report = out.toString();
        assertTrue(report.startsWith(SSLJVersion.getProductID()));
        assertTrue(report.contains("Non-FIPS 140 compliant crypto available"));
    }
}
