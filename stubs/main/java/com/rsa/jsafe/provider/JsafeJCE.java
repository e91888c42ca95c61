/*
 * Stand-in for the Crypto-J JCE provider "JsafeJCE" (outside toolkit, not available).
 * Hands every algorithm on to the JDK's providers, then BouncyCastle; the toolkit's own
 * algorithm names (TLS KDFs, DRBG names, PKCS#11 and Suite B variants) are mapped or
 * implemented here.
 */
package com.rsa.jsafe.provider;

import com.rsa.jsafe.crypto.FIPS140Context;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JsafeJCE extends Provider {
    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom SEEDER = new SecureRandom();

    /** Toolkit algorithm names that stand for a standard one: "type.name" -> standard name. */
    private static final Map<String, String> NAMES = new HashMap<String, String>();
    static {
        NAMES.put("SecureRandom.CTRDRBG", "DRBG");
        NAMES.put("SecureRandom.HMACDRBG256", "DRBG");
        NAMES.put("SecureRandom.DefaultRandom", "DRBG");
        NAMES.put("Signature.NONEwithRSAandPKCS11", "NONEwithRSA");
        NAMES.put("Signature.SHA1withDSAandPKCS11", "SHA1withDSA");
        NAMES.put("Cipher.RSAWithPKCS11", "RSA/ECB/PKCS1Padding");
        NAMES.put("CertPathValidator.X.509V1", "PKIX");
        NAMES.put("CertPathValidator.PKIX-SuiteB", "PKIX");
        NAMES.put("CertPathValidator.PKIX-SuiteBTLS", "PKIX");
        NAMES.put("MessageDigest.SHA256", "SHA-256");
        NAMES.put("SecretKeyFactory.PBKDF2WithSHA256", "PBKDF2WithHmacSHA256");
    }

    private final FIPS140Context fipsContext;

    public JsafeJCE() {
        this(null);
    }

    public JsafeJCE(FIPS140Context fipsContext) {
        super("JsafeJCE", 6.3, "JCE provider (stand-in over the JDK and BouncyCastle)");
        this.fipsContext = fipsContext;
        putService(new Service(this, "SecretKeyFactory", "KDFTLS10", TlsKdf.Tls10.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "KDFTLS12WithSHA256", TlsKdf.Tls12Sha256.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "KDFTLS12WithSHA384", TlsKdf.Tls12Sha384.class.getName(), null, null));
        putService(new Service(this, "Signature", "MD5andSHA1withRSA", Md5Sha1RsaSignature.class.getName(), null, null));
        putService(new Service(this, "Cipher", "AES/GCM/NoPadding", GcmCipher.class.getName(), null, null));
    }

    @Override
    public synchronized Service getService(String type, String algorithm) {
        Service own = super.getService(type, algorithm);
        if (own != null) {
            return own;
        }
        String name = NAMES.get(type + "." + algorithm);
        return standardService(type, name != null ? name : algorithm);
    }

    /** The service of the JDK's providers, else BouncyCastle's, for a standard name. */
    static Service standardService(String type, String algorithm) {
        for (Provider p : Security.getProviders()) {
            if (p instanceof JsafeJCE || p.getName().startsWith("Rsa")) {
                continue;
            }
            Service s = p.getService(type, algorithm);
            if (s != null) {
                return s;
            }
        }
        return BC.getService(type, algorithm);
    }

    /** The source of seed bytes for the default random. */
    public static SecureRandom getSeeder() {
        return SEEDER;
    }

    /** Extra, unaudited entropy mixed into a seed. */
    public static byte[] getWeakEntropy() {
        byte[] bytes = new byte[16];
        long t = System.nanoTime();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (t >>> (i * 8));
        }
        t = System.currentTimeMillis() ^ Thread.currentThread().getId() ^ Runtime.getRuntime().freeMemory();
        for (int i = 0; i < 8; i++) {
            bytes[8 + i] = (byte) (t >>> (i * 8));
        }
        return bytes;
    }
}
