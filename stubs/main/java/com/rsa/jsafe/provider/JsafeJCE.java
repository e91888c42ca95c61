// Stand-in for the crypto toolkit's JCE provider "JsafeJCE" (the toolkit is not on any registry).
// Its own few algorithms that the TLS toolkit uses (TLS KDFs, MD5andSHA1withRSA, the toolkit's
// GCM) and the crypto toolkit's RSA ciphers (com.rsa.cryptoj.cipher: PKCS #1, no padding, SSL
// padding, OAEP, RSA-KEM key wrap, on the Java device) come first; every other service asked of it
// is handed on to the JDK's providers or, where they lack it, to BouncyCastle. The toolkit's own
// algorithm names are mapped to the standard ones first.
package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cipher.CipherProvider;
import com.rsa.cryptoj.cipher.CipherService;
import com.rsa.cryptoj.cipher.DeviceType;
import com.rsa.cryptoj.cipher.KeyWrapKemCipher;
import com.rsa.cryptoj.cipher.RsaCipher;
import com.rsa.jsafe.crypto.FIPS140Context;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherSpi;

public final class JsafeJCE extends Provider {

    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    /** type.NAME (upper case) of a toolkit name -> the standard name */
    private static final Map<String, String> STANDARD_NAMES = new HashMap<>();

    /** Service attributes that the JCA reads; copied to the handed-on service */
    private static final String[] ATTRIBUTES = {"SupportedModes", "SupportedPaddings",
            "SupportedKeyClasses", "SupportedKeyFormats", "ThreadSafe", "ImplementedIn", "KeySize"};

    static {
        STANDARD_NAMES.put("MessageDigest.SHA1", "SHA-1");
        STANDARD_NAMES.put("MessageDigest.SHA224", "SHA-224");
        STANDARD_NAMES.put("MessageDigest.SHA256", "SHA-256");
        STANDARD_NAMES.put("MessageDigest.SHA384", "SHA-384");
        STANDARD_NAMES.put("MessageDigest.SHA512", "SHA-512");
        STANDARD_NAMES.put("SecretKeyFactory.PBKDF2WITHSHA256", "PBKDF2WithHmacSHA256");
        STANDARD_NAMES.put("Mac.CMAC", "AESCMAC");
        STANDARD_NAMES.put("SecureRandom.CTRDRBG", "DRBG");
        STANDARD_NAMES.put("SecureRandom.DEFAULTRANDOM", "DRBG");
        STANDARD_NAMES.put("CertificateFactory.X509", "X.509");
        // names the TLS toolkit asks for
        STANDARD_NAMES.put("SecureRandom.HMACDRBG256", "DRBG");
        STANDARD_NAMES.put("Signature.NONEWITHRSAANDPKCS11", "NONEwithRSA");
        STANDARD_NAMES.put("Signature.SHA1WITHDSAANDPKCS11", "SHA1withDSA");
        STANDARD_NAMES.put("CertPathValidator.X.509V1", "PKIX");
        STANDARD_NAMES.put("CertPathValidator.PKIX-SUITEB", "PKIX");
        STANDARD_NAMES.put("CertPathValidator.PKIX-SUITEBTLS", "PKIX");
    }

    public JsafeJCE() {
        this(null);
    }

    public JsafeJCE(FIPS140Context fipsContext) {
        // no FIPS module here: every context gets the same algorithms
        super("JsafeJCE", "6.25", "JsafeJCE provider stand-in (JDK and BouncyCastle algorithms)");
        // the toolkit's own algorithms that the TLS toolkit uses
        putService(new Service(this, "SecretKeyFactory", "KDFTLS10", TlsKdf.Tls10.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "KDFTLS12WithSHA256", TlsKdf.Tls12Sha256.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "KDFTLS12WithSHA384", TlsKdf.Tls12Sha384.class.getName(), null, null));
        putService(new Service(this, "Signature", "MD5andSHA1withRSA", Md5Sha1RsaSignature.class.getName(), null, null));
        putService(new Service(this, "Cipher", "AES/GCM/NoPadding", GcmCipher.class.getName(), null, null));
        // the crypto toolkit's RSA ciphers; "RSA" is PKCS #1 (the TLS toolkit's premaster), "RSA/ECB"
        // takes the padding names that PaddingMappedNoPadCipher maps
        putCipher("RSA", (p, s) -> new RsaCipher.Pkcs1ModuleCipher(p, s, null), "RSA/ECB/PKCS1Padding");
        putCipher("RSA/ECB", (p, s) -> new RsaCipher.PaddingMappedNoPadCipher(p, s, null));
        putCipher("RSA/ECB/NoPadding", (p, s) -> new RsaCipher.ModuleNoPadCipher(p, s, null));
        putCipher("RSA/ECB/PKCS1BlockSSLPadding", RsaCipher.Pkcs1SslCipher::new);
        putCipher("RSAWithPKCS11", RsaCipher.Pkcs1SessionCipher::new);
        putCipher("RSA/ECB/OAEPPadding", RsaCipher.OaepCipher::new);
        putCipher("RSA/ECB/OAEPWithSHA1AndMGF1Padding", RsaCipher.OaepSha1Cipher::new,
                "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        putCipher("RSA/ECB/OAEPWithSHA224AndMGF1Padding", RsaCipher.OaepSha224Cipher::new,
                "RSA/ECB/OAEPWithSHA-224AndMGF1Padding");
        putCipher("RSA/ECB/OAEPWithSHA256AndMGF1Padding", RsaCipher.OaepSha256Cipher::new,
                "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        putCipher("RSA/ECB/OAEPWithSHA384AndMGF1Padding", RsaCipher.OaepSha384Cipher::new,
                "RSA/ECB/OAEPWithSHA-384AndMGF1Padding");
        putCipher("RSA/ECB/OAEPWithSHA512AndMGF1Padding", RsaCipher.OaepSha512Cipher::new,
                "RSA/ECB/OAEPWithSHA-512AndMGF1Padding");
        putCipher("RSA/ECB/OAEPWithSHA512-224AndMGF1Padding", RsaCipher.OaepSha512224Cipher::new);
        putCipher("RSA/ECB/OAEPWithSHA512-256AndMGF1Padding", RsaCipher.OaepSha512256Cipher::new);
        for (String digest : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            String kem = "RSA/KEMKWS/SSKDF/" + digest + "/";
            putCipher(kem + "AESKeyWrapRFC3394", (p, s) -> new KeyWrapKemCipher.AesKwCipher(digest, p, s));
            putCipher(kem + "AESKeyWrapRFC5649", (p, s) -> new KeyWrapKemCipher.AesKwpCipher(digest, p, s));
            putCipher(kem + "AES/CCM/NoPad", (p, s) -> new KeyWrapKemCipher.CcmKeyWrapCipher(digest, p, s));
        }
    }

    private void putCipher(String transformation, CipherFactory factory, String... aliases) {
        putService(new ToolkitCipherService(this, transformation, factory, Arrays.asList(aliases)));
    }

    /** Seeds for the toolkit's generators: the platform's seed source. */
    public static SecureRandom getSeeder() {
        return new SecureRandom();
    }

    /** 20 bytes of entropy added to a seed; drawn from the platform's seed source. */
    public static byte[] getWeakEntropy() {
        return getSeeder().generateSeed(20);
    }

    @Override
    public Service getService(String type, String algorithm) {
        Service own = super.getService(type, algorithm);
        if (own != null) {
            return own;
        }
        String name = STANDARD_NAMES.get(type + "." + algorithm.toUpperCase(Locale.ROOT));
        if (name == null) {
            name = algorithm;
        }
        for (Provider source : sources()) {
            Service service = source.getService(type, name);
            if (service != null) {
                return new HandedOnService(this, service);
            }
        }
        return null;
    }

    /** The service of the JDK's providers, else BouncyCastle's, for a standard name. */
    public static Service standardService(String type, String algorithm) {
        for (Provider source : sources()) {
            Service service = source.getService(type, algorithm);
            if (service != null) {
                return service;
            }
        }
        return null;
    }

    private static List<Provider> sources() {
        List<Provider> sources = new ArrayList<>();
        for (Provider p : Security.getProviders()) {
            // only the JDK's own providers (they live in named modules): never a JsafeJCE, nor a
            // provider that a host put on the class path (Robolectric registers Conscrypt)
            if (p.getClass().getModule().isNamed()) {
                sources.add(p);
            }
        }
        sources.add(BOUNCY_CASTLE);
        return sources;
    }

    /** Makes one of the crypto toolkit's ciphers. */
    private interface CipherFactory {
        CipherSpi newCipher(CipherProvider provider, List<CipherService> services);
    }

    /**
     * One of the crypto toolkit's ciphers, made on this provider with the Java device (the only one
     * here); its module hands the RSA primitive on to the JDK (CryptoModule).
     */
    private static final class ToolkitCipherService extends Service {

        private static final List<CipherService> SERVICES =
                Collections.singletonList(new CipherService(DeviceType.JAVA));

        private final CipherFactory factory;

        ToolkitCipherService(JsafeJCE provider, String transformation, CipherFactory factory, List<String> aliases) {
            super(provider, "Cipher", transformation, CipherSpi.class.getName(), aliases, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.newCipher(new CipherProvider(getProvider()), SERVICES);
        }
    }

    /** A service of another provider offered under this one. */
    private static final class HandedOnService extends Service {

        private final Service target;

        HandedOnService(JsafeJCE provider, Service target) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), null,
                    attributesOf(target));
            this.target = target;
        }

        private static Map<String, String> attributesOf(Service target) {
            Map<String, String> attributes = new HashMap<>();
            for (String name : ATTRIBUTES) {
                String value = target.getAttribute(name);
                if (value != null) {
                    attributes.put(name, value);
                }
            }
            return attributes;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return target.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
