// Stand-in for the MFA cloud service (which can't be had) and the DNS that homes the library to
// it. HTTPS on 127.0.0.1:443 (the client builds https://<host>:443<path>; the certificate is the
// self-signed test one in resources ctkip/test-server.p12) serves the homing alias map
// (/aliasmap/<tenant>.json), the server key (/publickey), the server time (/time) and the
// commands at the paths of ServerUri. A command is a JWS (RS256, signed with the device's transport
// key) inside a JWE (RSA-OAEP-256, A256GCM) to the server key; enrol takes the device key from the
// JWS header along with a registration code, every later command must verify with the key its
// sender enrolled. Replies are signed with the server key and encrypted to the device key. It keeps
// the registration codes, enrolments, the seeds it issued (tokencodes from the library's own
// OtpGenerator, through CtkipServer.tokencode), the challenges and the policy. A UDP
// DNS stand-in answers the TXT homing record; dnsjava is pointed at it with its dns.server setting.
package stubs.mfa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.rsa.mfasecuridlib.internal.CertTrustMode;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.TlsCertificates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;


import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import stubs.ctkip.CtkipServer;

public final class MfaCloudServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The homing name the stand-in DNS answers (the library asks its names in turn). */
    public static final String HOMING_NAME = "homing.service.example.";

    public final String tenant;
    public final String companyId = "company-" + UUID.randomUUID();
    private final HttpsServer https;
    private final DatagramSocket dns;
    private final X509Certificate certificate;
    private final RSAKey serverKey;

    /** Registration code -> {email, user id}, each usable once. */
    private final Map<String, String[]> registrations = new HashMap<>();
    /** Device key id -> the device's public transport key, from its enrolment. */
    private final Map<String, RSAKey> deviceKeys = new HashMap<>();
    /** user id -> enrolment: sdk_id, key id, factors, push token; seed (hex) when OTP was issued. */
    public final Map<String, JsonObject> enrolments = new HashMap<>();
    /** ref id -> challenge: user_id, token, factor, app_name, status (null until answered). */
    public final Map<String, JsonObject> challenges = new HashMap<>();
    /** The policy the factor policy command returns: pin_policy and options. */
    public final JsonObject policy = new JsonObject();

    public MfaCloudServer(String tenant) throws Exception {
        this.tenant = tenant;
        serverKey = new RSAKeyGenerator(2048).keyID("server-" + UUID.randomUUID()).generate();
        setPolicy(false, 4, "", false, false, false, false);
        KeyStore tls = CtkipServer.testKeyStore();
        certificate = (X509Certificate) tls.getCertificate(tls.aliases().nextElement());
        https = CtkipServer.httpsServer(tls, 443);
        https.createContext("/", this::handle);
        https.start();
        dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread dnsThread = new Thread(this::serveDns, "mfa-dns");
        dnsThread.setDaemon(true);
        dnsThread.start();
    }

    /**
     * What the phone is set up with to reach this server: its DNS resolver (dnsjava's dns.server
     * setting), the platform CAs holding the server's certificate and the library's pinned CA for
     * the strict endpoints being the same certificate.
     */
    public void setUpDevice() throws Exception {
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        File store = File.createTempFile("mfa-trust", ".p12");
        store.deleteOnExit();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("mfa", certificate);
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        String[] saved = {System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")};
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            // loading TlsCertificates registers the library's own configurations; these replace them
            TlsCertificates.certificates.getClass();
            X509Certificate[] pinned = {certificate};
            SecurIdHelper.registerTlsConfiguration("cas_default", CertTrustMode.PUBLIC_TRUST_ANDROID_DEFAULT_CAS, pinned, true);
            SecurIdHelper.registerTlsConfiguration("cas_secure", CertTrustMode.RIVERBED_STINGRAY_CAS, pinned, true);
        } finally {
            restore("javax.net.ssl.trustStore", saved[0]);
            restore("javax.net.ssl.trustStorePassword", saved[1]);
        }
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    public void stop() {
        https.stop(0);
        dns.close();
        System.clearProperty("dns.server");
    }

    public synchronized void register(String registrationCode, String email, String userId) {
        registrations.put(registrationCode, new String[]{email, userId});
    }

    public synchronized void setPolicy(boolean pinRequired, int pinMinimumLength, String defendLicense,
                                       boolean defend, boolean fido, boolean qrcode, boolean shield) {
        JsonObject pin = new JsonObject();
        pin.addProperty("pin_required", pinRequired);
        pin.addProperty("pin_minimum_length", pinMinimumLength);
        JsonObject options = new JsonObject();
        options.addProperty("defend_license", defendLicense);
        options.addProperty("defend_feature", defend);
        options.addProperty("fido_feature", fido);
        options.addProperty("qrcode_feature", qrcode);
        options.addProperty("shield_feature", shield);
        policy.add("pin_policy", pin);
        policy.add("options", options);
    }

    /** A new challenge for the user; returns the push message the push service delivers to the app. */
    public synchronized String push(String userId, String appName, String factor) {
        JsonObject challenge = newChallenge(userId, appName, factor);
        JsonObject message = new JsonObject();
        message.addProperty("tenant_id", companyId);
        message.addProperty("user_id", userId);
        message.addProperty("ref_id", challenge.get("ref_id").getAsString());
        message.addProperty("factor", factor);
        message.addProperty("category", "APPROVE");
        message.addProperty("app_name", appName);
        return message.toString();
    }

    /** A new challenge for the user; returns the content of the QR code the sign-in page shows. */
    public synchronized String qrCode(String userId, String appName) throws IOException {
        JsonObject challenge = newChallenge(userId, appName, "QRCODE");
        JsonObject data = new JsonObject();
        data.addProperty("app_name", appName);
        data.addProperty("ref_id", challenge.get("ref_id").getAsString());
        data.addProperty("token", challenge.get("token").getAsString());
        data.addProperty("tenant_id", companyId);
        data.addProperty("user_id", userId);
        String encoded = Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
        return "https://127.0.0.1/qr?qrData=" + URLEncoder.encode(encoded, "UTF-8");
    }

    /** The tokencode of the seed issued to the user, for the interval that holds timeMillis. */
    public synchronized String tokencode(String userId, long timeMillis) {
        JsonObject enrolment = enrolments.get(userId);
        String hex = enrolment.get("seed").getAsString();
        byte[] seed = new byte[hex.length() / 2];
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return CtkipServer.tokencode(seed, enrolment.get("sn").getAsString(), 8, 60, timeMillis);
    }

    private JsonObject newChallenge(String userId, String appName, String factor) {
        JsonObject challenge = new JsonObject();
        challenge.addProperty("ref_id", UUID.randomUUID().toString());
        challenge.addProperty("user_id", userId);
        challenge.addProperty("token", Long.toHexString(RANDOM.nextLong()));
        challenge.addProperty("factor", factor);
        challenge.addProperty("app_name", appName);
        challenges.put(challenge.get("ref_id").getAsString(), challenge);
        return challenge;
    }

    // ----- HTTPS -----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String reply;
        try {
            if (path.equals("/aliasmap/" + tenant + ".json")) {
                JsonObject map = new JsonObject();
                map.addProperty("companyid", companyId);
                map.addProperty("url", "https://127.0.0.1");
                reply = map.toString();
            } else if (path.equals("/publickey")) {
                JsonObject key = new JsonObject();
                key.addProperty("public_key", serverKey.toPublicJWK().toJSONString());
                reply = key.toString();
            } else if (path.equals("/time")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                reply = format.format(new Date());
            } else if ("POST".equals(exchange.getRequestMethod())
                    && companyId.equals(exchange.getRequestHeaders().getFirst("NGX-Subdomain"))) {
                reply = command(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                type = "application/jwt";
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        } catch (Exception e) {
            status = 401;
            reply = String.valueOf(e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Opens and checks one command, runs it and seals the reply to the sender's key. */
    private synchronized String command(String path, String body) throws Exception {
        JWEObject jwe = JWEObject.parse(body);
        jwe.decrypt(new RSADecrypter(serverKey));
        JWSObject jws = jwe.getPayload().toJWSObject();
        String keyId = jws.getHeader().getKeyID();
        RSAKey deviceKey = path.equals("/enrollment/enroll") && jws.getHeader().getJWK() != null
                ? jws.getHeader().getJWK().toRSAKey() : deviceKeys.get(keyId);
        if (deviceKey == null || !keyId.equals(deviceKey.getKeyID()) || !jws.verify(new RSASSAVerifier(deviceKey))) {
            throw new SecurityException("command not signed with an enrolled key");
        }
        JsonObject request = JsonParser.parseString(jws.getPayload().toString()).getAsJsonObject();
        JsonObject reply;
        if (path.equals("/enrollment/enroll")) {
            reply = enrol(request, deviceKey);
        } else {
            String userId = string(request, "user_id");
            JsonObject enrolment = enrolments.get(userId);
            // a command speaks for an enrolment only when it comes with its sdk id and key
            if (enrolment == null || !enrolment.get("key_id").getAsString().equals(keyId)
                    || !enrolment.get("sdk_id").getAsString().equals(string(request, "sdk_id"))) {
                reply = error(-4, "not enrolled");
            } else {
                reply = enrolled(path, request, enrolment);
            }
        }
        if (reply == null) {
            return null;
        }
        JWSObject signed = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(serverKey.getKeyID())
                .type(JOSEObjectType.JWT).build(), new Payload(reply.toString()));
        signed.sign(new RSASSASigner(serverKey));
        JWEObject sealed = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .keyID(deviceKey.getKeyID()).contentType("JWT").build(), new Payload(signed));
        sealed.encrypt(new RSAEncrypter(deviceKey));
        return sealed.serialize();
    }

    private JsonObject enrol(JsonObject request, RSAKey deviceKey) {
        String[] account = registrations.get(string(request, "code"));
        if (account == null || !account[0].equalsIgnoreCase(string(request, "user"))) {
            return error(-13, "invalid registration code");
        }
        registrations.remove(string(request, "code"));
        deviceKeys.put(deviceKey.getKeyID(), deviceKey);
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("sdk_id", string(request, "sdk_id"));
        enrolment.addProperty("key_id", deviceKey.getKeyID());
        enrolment.addProperty("email", account[0]);
        enrolment.addProperty("push_token", string(request.getAsJsonObject("device"), "reg_token"));
        enrolments.put(account[1], enrolment);
        JsonObject reply = factors(enrolment, request.getAsJsonObject("factors"));
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account[1]);
        user.addProperty("email", account[0]);
        user.addProperty("account_state", "ACTIVE");
        reply.add("user", user);
        reply.add("pin_policy", policy.get("pin_policy"));
        reply.add("options", policy.get("options"));
        return reply;
    }

    /** Keeps the factors the device asks for and answers them; an OTP factor gets its seed once. */
    private JsonObject factors(JsonObject enrolment, JsonObject asked) {
        JsonObject factors = new JsonObject();
        for (String factor : Arrays.asList("approve", "biometric", "qrcode", "fido")) {
            if (asked != null && asked.has(factor) && !asked.get(factor).isJsonNull()) {
                factors.add(factor, new JsonObject());
            }
        }
        if (asked != null && asked.has("otp") && !asked.get("otp").isJsonNull()) {
            if (!enrolment.has("seed")) {
                byte[] seed = new byte[16];
                RANDOM.nextBytes(seed);
                StringBuilder hex = new StringBuilder();
                for (byte b : seed) {
                    hex.append(String.format("%02x", b));
                }
                enrolment.addProperty("seed", hex.toString());
                enrolment.addProperty("sn", String.format("%012d", Math.abs(RANDOM.nextLong()) % 1000000000000L));
            }
            JsonObject otp = new JsonObject();
            otp.addProperty("seed", enrolment.get("seed").getAsString());
            otp.addProperty("sn", enrolment.get("sn").getAsString());
            otp.addProperty("length", 8);
            otp.addProperty("interval", 60);
            factors.add("otp", otp);
        } else {
            enrolment.remove("seed");
            enrolment.remove("sn");
        }
        enrolment.add("factors", factors);
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", 0);
        reply.add("factors", factors);
        return reply;
    }

    private JsonObject enrolled(String path, JsonObject request, JsonObject enrolment) {
        String userId = string(request, "user_id");
        switch (path) {
            case "/enrollment/update": {
                enrolment.addProperty("push_token", string(request.getAsJsonObject("device"), "reg_token"));
                JsonObject reply = factors(enrolment, request.getAsJsonObject("factors"));
                reply.add("pin_policy", policy.get("pin_policy"));
                reply.add("options", policy.get("options"));
                return reply;
            }
            case "/enrollment/unenroll":
                enrolments.remove(userId);
                return error(0, null);
            case "/factor/policy": {
                JsonObject reply = error(0, null);
                reply.add("pin_policy", policy.get("pin_policy"));
                reply.add("options", policy.get("options"));
                return reply;
            }
            case "/notification/retrieve": {
                JsonArray list = new JsonArray();
                String refId = string(request, "ref_id");
                for (JsonObject challenge : challenges.values()) {
                    if (userId.equals(string(challenge, "user_id")) && !challenge.has("status")
                            && !"QRCODE".equals(string(challenge, "factor"))
                            && (refId == null || refId.equals(string(challenge, "ref_id")))) {
                        JsonObject notification = challenge.deepCopy();
                        notification.addProperty("sdk_id", string(request, "sdk_id"));
                        notification.addProperty("tenant_id", companyId);
                        list.add(notification);
                    }
                }
                JsonObject reply = error(0, null);
                reply.add("notifications", list);
                return reply;
            }
            case "/verification/approve":
            case "/verification/biometric":
            case "/verification/qrcode": {
                JsonObject challenge = challenges.get(string(request, "ref_id"));
                boolean biometric = challenge != null && "BIOMETRIC".equals(string(challenge, "factor"));
                if (challenge == null || challenge.has("status") || !userId.equals(string(challenge, "user_id"))
                        || !string(challenge, "token").equals(string(request, "token"))
                        || biometric != path.equals("/verification/biometric")) {
                    return error(-5, "no such challenge");
                }
                challenge.addProperty("status", string(request, "status"));
                return error(0, null);
            }
            default:
                return null;
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", code);
        if (message != null) {
            reply.addProperty("errmessage", message);
        }
        return reply;
    }

    private static String string(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    // ----- DNS -----

    private void serveDns() {
        // Only UDP is served, through a 512-byte buffer, and nothing listens on TCP, whereas a DNS
        // server also answers over TCP, so a query that needs a larger or truncated answer has no
        // TCP fallback here.
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                dns.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.AA);
                reply.addRecord(question, Section.QUESTION);
                // Only a TXT query for HOMING_NAME gets an answer; every other name, including A
                // and AAAA lookups, gets NXDOMAIN where a DNS server would answer or recurse, so
                // any other lookup the phone sends to this resolver fails.
                if (question.getName().equals(Name.fromString(HOMING_NAME)) && question.getType() == Type.TXT) {
                    reply.addRecord(new TXTRecord(question.getName(), DClass.IN, 60,
                            "https://127.0.0.1:443/aliasmap/"), Section.ANSWER);
                } else {
                    // A non-TXT query for HOMING_NAME also gets NXDOMAIN here, whereas DNS answers
                    // a name that exists, but has no record of the asked type, with NOERROR and an
                    // empty answer.
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] wire = reply.toWire();
                dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a packet that is no DNS query
            }
        }
    }
}
