// Stand-in for the token files (.rsats / .sdtid) the app's own server (the "RAS" server, which
// can't be had) hands out: an XML batch of one token that the library's file import
// (TokenBuilder, TokenDataParser, TokenFileValidator) reads back. The batch secret is sealed under
// a key drawn from Name, Origin and Dest (no activation data: the app imports with an empty key),
// the seed under a key derived from that secret and the serial, the header and token entries carry
// their MACs, and the batch is signed (SHA1withRSA) under a certificate made for the run.
package stubs.ras;

import com.rsa.mfasecuridlib.internal.AesCbcMacAccumulator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RasTokenFile {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static KeyPair signingKey;
    private static byte[] batchCertificate;

    private RasTokenFile() {
    }

    /**
     * The file of the signing token: algorithm 4, form factor "2" (software), PIN in front of the
     * code (AddPIN 0, PinType 0), the service's length and interval, the hourly signing limit.
     */
    static byte[] write(RasToken token) {
        try {
            String name = "RAS" + token.serviceId;
            String origin = "RAS-" + token.serviceId;
            String dest = token.userId;
            byte[] secret = new byte[16];
            RasToken.RANDOM.nextBytes(secret);
            Map<String, String> header = new LinkedHashMap<>();
            header.put("Version", "0");
            header.put("Origin", origin);
            header.put("Dest", dest);
            header.put("Name", name);
            header.put("FirstToken", token.serial);
            header.put("LastToken", token.serial);
            header.put("NumTokens", "1");
            header.put("Secret", Base64.getEncoder().encodeToString(
                    aes("AES/CTR/NoPadding", batchKey(name, origin, dest), iv("Secret", name), secret)));
            Map<String, String> tkn = new LinkedHashMap<>();
            tkn.put("SN", token.serial);
            tkn.put("Seed", "=" + Base64.getEncoder().encodeToString(aes("AES/CTR/NoPadding",
                    derive("TokenEncrypt", token.serial, secret), iv(token.serial, "Seed"), token.seed)));
            tkn.put("Nickname", token.serviceId);
            // the UTC date: the library reads it as midnight in the phone's zone, so it is never ahead of
            // the phone at UTC or east of it (a Tokyo date is, for nine hours after Tokyo's midnight)
            tkn.put("Birth", java.time.LocalDate.now(java.time.ZoneOffset.UTC).format(DAY));
            tkn.put("Death", token.expiry.format(DAY));
            tkn.put("Digits", String.valueOf(token.digits));
            tkn.put("Interval", String.valueOf(token.interval));
            tkn.put("Alg", "4");
            tkn.put("Mode", "0");
            tkn.put("FormFactor", "20000001");
            tkn.put("AddPIN", "0");
            tkn.put("PinType", "0");
            tkn.put("MaxTxCounter", String.valueOf(RasToken.MAX_TX));
            header.put("HeaderMAC", mac(derive("BatchMAC", name, secret), "TKNHeader", header));
            tkn.put("TokenMAC", mac(derive("TokenMAC", token.serial, secret), "TKN", tkn));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey().getPrivate());
            signature.update(lines("TKNHeader", header));
            signature.update(lines("TKN", tkn));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>\n");
            element(xml, "TKNHeader", header);
            element(xml, "TKN", tkn);
            Map<String, String> trailer = new LinkedHashMap<>();
            trailer.put("BatchSignature", Base64.getEncoder().encodeToString(signature.sign()));
            trailer.put("BatchCertificate", Base64.getEncoder().encodeToString(batchCertificate));
            element(xml, "TKNTrailer", trailer);
            return xml.append("</TKNBatch>\n").toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void element(StringBuilder xml, String table, Map<String, String> entries) {
        xml.append(" <").append(table).append(">\n");
        entries.forEach((k, v) -> xml.append("  <").append(k).append('>').append(v).append("</").append(k).append(">\n"));
        xml.append(" </").append(table).append(">\n");
    }

    /** "Table.Name value\n" for each entry, as TokenFileValidator feeds its MACs and the signature */
    private static byte[] lines(String table, Map<String, String> entries) {
        StringBuilder s = new StringBuilder();
        entries.forEach((k, v) -> s.append(table).append('.').append(k).append(' ').append(v).append('\n'));
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The MAC of the entries (those named ...MAC left out), with the library's accumulator */
    private static String mac(byte[] key, String table, Map<String, String> entries) throws Exception {
        AesCbcMacAccumulator mac = new AesCbcMacAccumulator();
        mac.init(key, new byte[16]);
        for (Map.Entry<String, String> e : entries.entrySet()) {
            if (!e.getKey().endsWith("MAC")) {
                mac.update((table + "." + e.getKey() + " " + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return Base64.getEncoder().encodeToString(mac.finish());
    }

    /** The key that seals the batch secret: XOR of 1000 MACs (keyed by Name) of Origin, Dest and a counter */
    private static byte[] batchKey(String name, String origin, String dest) throws Exception {
        byte[] key = new byte[16];
        byte[] id = new byte[80];
        System.arraycopy(origin.getBytes(), 0, id, 0, Math.min(32, origin.length()));
        System.arraycopy(dest.getBytes(), 0, id, 32, Math.min(32, dest.length()));
        byte[] macKey = new byte[16];
        System.arraycopy(name.getBytes(), 0, macKey, 0, name.length());
        for (int i = 0; i < 1000; i++) {
            id[79] = (byte) (i & 0xff);
            id[78] = (byte) (i >> 8);
            AesCbcMacAccumulator mac = new AesCbcMacAccumulator();
            mac.init(macKey, new byte[16]);
            mac.update(id);
            byte[] m = mac.finish();
            for (int j = 0; j < 16; j++) {
                key[j] ^= m[j];
            }
        }
        return key;
    }

    /** TokenFileValidator.deriveKey: the last block of AES-CBC (zero IV) over prefix | postfix */
    private static byte[] derive(String prefix, String postfix, byte[] secret) throws Exception {
        byte[] b = new byte[64];
        System.arraycopy(prefix.getBytes(), 0, b, 0, Math.min(32, prefix.length()));
        System.arraycopy(postfix.getBytes(), 0, b, 32, Math.min(32, postfix.length()));
        byte[] out = aes("AES/CBC/NoPadding", secret, new byte[16], b);
        byte[] key = new byte[16];
        System.arraycopy(out, 48, key, 0, 16);
        return key;
    }

    /** 8 bytes of first, then 8 of second (zero-padded), as the validator builds its CTR counters */
    private static byte[] iv(String first, String second) {
        byte[] iv = new byte[16];
        byte[] a = first.getBytes();
        byte[] b = second.getBytes();
        System.arraycopy(a, 0, iv, 0, Math.min(8, a.length));
        System.arraycopy(b, 0, iv, 8, Math.min(8, b.length));
        return iv;
    }

    private static byte[] aes(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** An RSA key and a self-signed certificate for the run's token files */
    private static synchronized KeyPair signingKey() throws Exception {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            AlgorithmIdentifier sha1Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
            X500Name issuer = new X500Name("CN=RAS server stand-in");
            V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
            tbs.setIssuer(issuer);
            tbs.setSubject(issuer);
            tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
            tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
            tbs.setSignature(sha1Rsa);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate certificate = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(certificate.getEncoded());
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(certificate);
            v.add(sha1Rsa);
            v.add(new DERBitString(signature.sign()));
            batchCertificate = new DERSequence(v).getEncoded();
            signingKey = pair;
        }
        return signingKey;
    }
}
