// Stand-in for the CT-KIP provisioning server (which can't be had): the server's side of the
// four-pass exchange the library's SoapTokenClient/CtkipSession run (ClientHello -> ServerHello,
// ClientNonce -> ServerFinished) as SOAP POSTs over HTTPS on 127.0.0.1 (the client only speaks
// HTTPS; the server's certificate is the self-signed test one in resources ctkip/test-server.p12). It has its own RSA key
// pair, decrypts the RSA-OAEP client nonce, derives the token key from the two nonces and MACs
// the ServerFinished with it; tokencodes come from the library's own OtpGenerator, the way
// AndroidSecurIDLib.computeOtp drives it.
package stubs.ctkip;

import com.rsa.mfasecuridlib.internal.IsoTime;
import com.rsa.mfasecuridlib.internal.OtpGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class CtkipServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String activationCode;
    public final String serial;
    private final HttpServer http;
    private final KeyPair keyPair;
    private final Map<String, byte[]> serverNonces = new HashMap<>();
    /** The token key of the token issued last, as the server derived it. */
    public byte[] tokenKey;

    public CtkipServer(String activationCode, String serial) throws Exception {
        this.activationCode = activationCode;
        this.serial = serial;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        http = httpsServer(testKeyStore(), 0);
        http.createContext("/ctkip", this::handle);
        http.start();
    }

    /** The key store of the self-signed test certificate (resources ctkip/test-server.p12). */
    public static KeyStore testKeyStore() throws Exception {
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(CtkipServer.class.getResourceAsStream("/ctkip/test-server.p12"), "changeit".toCharArray());
        return tls;
    }

    /** An HTTPS server on 127.0.0.1:port (0: any free one) that shows the key store's certificate. */
    public static HttpsServer httpsServer(KeyStore tls, int port) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(tls, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        return https;
    }

    public String url() {
        return "https://127.0.0.1:" + http.getAddress().getPort() + "/ctkip/services/CtkipService";
    }

    public void stop() {
        http.stop(0);
    }

    /** The tokencode of the issued token for the interval that holds timeMillis. */
    public String tokencode(long timeMillis) {
        return tokencode(tokenKey, serial, 8, 60, timeMillis);
    }

    /** The tokencode OtpGenerator gives for an AES token's seed and serial in the interval that holds timeMillis. */
    public static String tokencode(byte[] seed, String serial, int digits, int interval, long timeMillis) {
        OtpGenerator generator = new OtpGenerator();
        generator.setLength(digits);
        generator.setInterval(interval);
        IsoTime clock = new IsoTime();
        clock.timeMillis = timeMillis;
        clock.computeFields();
        generator.setTime(clock);
        generator.setAlgorithm(1);
        generator.initialized = true;
        generator.setSerialNumber(serial);
        generator.setSeed(seed.clone());
        return generator.computeCode(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = reply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = fault(e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // SOAP faults from fault() are also sent with HTTP status 200, whereas SOAP 1.1 over HTTP
        // sends a fault with status 500, so a client of this stub can tell a fault only from the
        // envelope's body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String reply(String soap) throws Exception {
        if (!activationCode.equals(element("AuthData", soap))) {
            return fault("Invalid authorization code");
        }
        String request = new String(b64(element("Request", soap)), StandardCharsets.UTF_8);
        if (request.contains("<ClientHello")) {
            String sessionId = Long.toHexString(RANDOM.nextLong());
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            serverNonces.put(sessionId, nonce);
            RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
            String hello = "<ServerHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\""
                    + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"1.0\" SessionID=\"" + sessionId
                    + "\" Status=\"Continue\"><KeyType>http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</KeyType>"
                    + "<EncryptionAlgorithm>http://www.w3.org/2001/04/xmlenc#rsa-1_5</EncryptionAlgorithm>"
                    + "<MacAlgorithm>http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</MacAlgorithm>"
                    + "<EncryptionKey><ds:KeyValue><ds:RSAKeyValue><ds:Modulus>" + b64(unsigned(key.getModulus()))
                    + "</ds:Modulus><ds:Exponent>" + b64(unsigned(key.getPublicExponent()))
                    + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></EncryptionKey>"
                    + "<Payload><Nonce>" + b64(nonce) + "</Nonce></Payload><Extensions></Extensions></ServerHello>";
            return response(element("ProvisioningData", soap), hello);
        }
        if (!request.contains("<ClientNonce")) {
            return fault("unexpected request");
        }
        Matcher session = Pattern.compile("SessionID=\"([^\"]*)\"").matcher(request);
        byte[] serverNonce = session.find() ? serverNonces.remove(session.group(1)) : null;
        if (serverNonce == null) {
            return fault("unknown session");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] clientNonce = rsa.doFinal(b64(element("EncryptedNonce", request)));
        byte[] modulus = unsigned(((RSAPublicKey) keyPair.getPublic()).getModulus());
        tokenKey = cmac(clientNonce, concat(modulus, "Key generation".getBytes(StandardCharsets.US_ASCII), serverNonce));
        byte[] mac = cmac(tokenKey, concat("MAC 2 Computation".getBytes(StandardCharsets.US_ASCII), clientNonce, new byte[0]));
        String finished = "<ServerFinished xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\""
                + " Version=\"1.0\" SessionID=\"" + session.group(1) + "\" Status=\"Success\">"
                + "<TokenID>" + b64(serial.getBytes(StandardCharsets.US_ASCII)) + "</TokenID>"
                + "<KeyID>" + b64(serial.getBytes(StandardCharsets.US_ASCII)) + "</KeyID>"
                + "<KeyExpiryDate>2035-12-31T00:00:00Z</KeyExpiryDate>"
                + "<ServiceID>CT-KIP</ServiceID><UserID>user</UserID>"
                + "<Data><OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength>"
                + "<OTPMode><Time TimeInterval=\"60\"/></OTPMode></Data>"
                + "<Mac MacAlgorithm=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes\">"
                + b64(mac) + "</Mac></ServerFinished>";
        // the token's own settings (PIN style, name) travel as the provisioning data
        String settings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ProvisioningData><PinType>0</PinType>"
                + "<AddPIN>0</AddPIN><Nickname>CT-KIP token</Nickname><DeviceSerialNumber></DeviceSerialNumber>"
                + "<DeviceCompliance>0</DeviceCompliance></ProvisioningData>";
        return response(b64(settings.getBytes(StandardCharsets.UTF_8)), finished);
    }

    private String response(String provisioningData, String pdu) {
        return envelope("<ClientResponse xmlns=\"http://ctkipservice.rsasecurity.com\"><AuthData>" + activationCode
                + "</AuthData><ProvisioningData>" + (provisioningData == null ? "" : provisioningData)
                + "</ProvisioningData><Response>" + b64(pdu.getBytes(StandardCharsets.UTF_8))
                + "</Response></ClientResponse>");
    }

    private static String fault(String message) {
        return envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + message
                + "</faultstring></soapenv:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String element(String name, String xml) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    // the PRF of the exchange: AES-CMAC over the data with the 4-byte counter 1 appended
    static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        mac.update(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] b64(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
