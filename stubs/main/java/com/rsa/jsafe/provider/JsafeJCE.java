// Stand-in for the crypto toolkit's JCE provider "JsafeJCE" (the toolkit is not on any registry).
// It has no algorithm of its own: each service asked of it is handed on to the JDK's providers
// or, where they lack it, to BouncyCastle. The toolkit's own algorithm names are mapped to the
// standard ones first.
package com.rsa.jsafe.provider;

import com.rsa.jsafe.crypto.FIPS140Context;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class JsafeJCE extends Provider {

    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    /** type.NAME (upper case) of a toolkit name -> the standard name */
    private static final Map<String, String> STANDARD_NAMES = new HashMap<>();

    /**
     * type.NAME (upper case) -> the BouncyCastle name, for services handed on to BouncyCastle only:
     * the toolkit's AES/GCM takes a plain IvParameterSpec (128-bit tag), as BouncyCastle's does,
     * where the JDK's asks for a GCMParameterSpec
     */
    private static final Map<String, String> BOUNCY_CASTLE_NAMES = Map.of("Cipher.AES/GCM/NOPADDING", "GCM");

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
    }

    public JsafeJCE() {
        this(null);
    }

    public JsafeJCE(FIPS140Context fipsContext) {
        // no FIPS module here: every context gets the same algorithms
        super("JsafeJCE", "6.25", "JsafeJCE provider stand-in (JDK and BouncyCastle algorithms)");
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
        String bouncyCastleName = BOUNCY_CASTLE_NAMES.get(type + "." + algorithm.toUpperCase(Locale.ROOT));
        if (bouncyCastleName != null) {
            Service service = BOUNCY_CASTLE.getService(type, bouncyCastleName);
            return service == null ? null : new HandedOnService(this, service);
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
