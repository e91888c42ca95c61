/*
 * Drives the provider's TLS client against a SunJSSE TLS 1.2 server on loopback. Each test makes a
 * fresh RSA key pair and self-signed certificate, and starts a one-connection server limited to
 * one suite. exchange then connects with a trust store holding the given certificate. The server
 * upper-cases one line, so "HELLO TLS" shows the handshake and record layer worked; trusting
 * another certificate must end in an IOException. JsseServerTest reuses selfSigned and rsaKeys.
 */
package com.rsa.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

/**
 * A client socket from the provider's SSLContext talks to the JDK's TLS server on loopback.
 */
public class JsseProviderTest {

    /**
     * setKeyEntry and KeyManagerFactory.init must be given this same password.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A self-signed RSA certificate for CN=localhost, made with BouncyCastle's ASN.1 classes. */
    static X509Certificate selfSigned(KeyPair keys) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        X500Name name = new X500Name("CN=localhost");
        // The same algorithm identifier goes into the TBS part and the outer certificate, since
        // X.509 requires the two to match.
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Valid from one minute ago (60000 ms) until one day ahead (86400000 ms), so it is already
        // valid when the handshake checks it.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSignature(sha256WithRsa);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbsCert = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers only the DER encoding of the TBS certificate.
        signer.update(tbsCert.getEncoded());
        // A certificate is the SEQUENCE of TBS part, signature algorithm and signature as a BIT
        // STRING; CertificateFactory then parses the DER bytes.
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbsCert);
        cert.add(sha256WithRsa);
        cert.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A JDK TLS 1.2 server on 127.0.0.1 that answers one line with the line in upper case. */
    private static SSLServerSocket startServer(KeyPair keys, X509Certificate cert, String suite) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), PASSWORD, new X509Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back with getLocalPort; the socket
        // listens only on loopback with a backlog of 1.
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[] { "TLSv1.2" });
        // Only this suite is enabled, so the handshake uses it or fails.
        server.setEnabledCipherSuites(new String[] { suite });
        // Serves exactly one connection, answering one line upper-cased; the trailing newline is
        // what lets the client's readLine return.
        Thread thread = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                OutputStream out = socket.getOutputStream();
                out.write((line.toUpperCase() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // the refused handshake ends here
            }
        });
        // A daemon, so a thread still blocked in accept does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Client side: the provider's PKIX trust manager over a trust store holding trusted. */
    private static String exchange(SSLServerSocket server, X509Certificate trusted) throws Exception {
        JsseProvider provider = new JsseProvider();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", trusted);
        // The provider's PKIX trust manager decides whether the server certificate chains to the
        // single trusted entry.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        // No key managers, so the client has no certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            // A ten-second read timeout makes a stuck exchange fail instead of hanging.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write("hello tls\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        } finally {
            // Closing the server socket also ends a server thread still waiting in accept.
            server.close();
        }
    }

    @Test
    public void handshakeAndDataWithRsaAndEcdheSuites() throws Exception {
        KeyPair keys = rsaKeys();
        X509Certificate cert = selfSigned(keys);
        // An RSA key-transport suite, then ECDHE with RSA signatures and AES-GCM, both with the
        // same certificate.
        assertEquals("HELLO TLS", exchange(startServer(keys, cert, "TLS_RSA_WITH_AES_128_CBC_SHA"), cert));
        assertEquals("HELLO TLS", exchange(startServer(keys, cert, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"), cert));
    }

    @Test
    public void untrustedServerCertificateIsRefused() throws Exception {
        KeyPair keys = rsaKeys();
        X509Certificate cert = selfSigned(keys);
        X509Certificate other = selfSigned(rsaKeys());
        try {
            // The client trusts only other, so validating cert fails. SSLHandshakeException is an
            // IOException and is caught, while the AssertionError from fail is not and escapes.
            exchange(startServer(keys, cert, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"), other);
            fail("handshake with an untrusted server certificate succeeded");
        } catch (IOException expected) {
            // refused
        }
    }
}
