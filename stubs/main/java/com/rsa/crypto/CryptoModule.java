// Stand-in for the crypto toolkit's CryptoModule (the toolkit is not on any registry): the
// algorithms of one device. Every algorithm is handed on to the JCE provider the module was made
// with; the RSA primitive of a module made with the JsafeJCE stand-in, whose RSA ciphers run on
// this module, to the JDK's.
package com.rsa.crypto;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Mac;

public class CryptoModule {

    private final Provider provider;

    private final String deviceType;

    public CryptoModule(Provider provider, String deviceType) {
        this.provider = provider;
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /** algorithmId: "HMAC/" and a digest name such as SHA256 or SHA512-224 */
    public MAC newMAC(String algorithmId) {
        String[] names = algorithmId.split("/", 2);
        if (names.length != 2 || !"HMAC".equals(names[0])) {
            throw new NoSuchAlgorithmException(algorithmId);
        }
        try {
            return new MAC(Mac.getInstance("Hmac" + names[1].replace('-', '/'), provider));
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(algorithmId);
        }
    }

    /** transformation: "RSA/" and a padding, or "RSA/KEMKWS/SSKDF/digest/key wrap" */
    public Cipher newAsymmetricCipher(String transformation) {
        if (!transformation.startsWith("RSA/")) {
            throw new NoSuchAlgorithmException(transformation);
        }
        String rest = transformation.substring(4);
        if (rest.startsWith("KEMKWS/SSKDF/")) {
            String[] names = rest.substring(13).split("/", 2);
            if (names.length != 2) {
                throw new NoSuchAlgorithmException(transformation);
            }
            return new RsaKemKwsCipher(provider, rsaProvider(), names[0], names[1]);
        }
        return new JceRsaCipher(rsaProvider(), rest);
    }

    /** The provider of the RSA primitive: never JsafeJCE, whose RSA ciphers would come back here. */
    private Provider rsaProvider() {
        return provider instanceof JsafeJCE ? JsafeJCE.standardService("Cipher", "RSA").getProvider() : provider;
    }

    public AlgInputParams newAlgInputParams() {
        return new AlgInputParams();
    }

    public AlgParamGenerator newAlgParamGenerator(String algorithm) {
        if (!"DSA".equals(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return new AlgParamGenerator(provider);
    }

    public KeyBuilder getKeyBuilder() {
        return new KeyBuilder();
    }

    /** SHA1 -> SHA-1, SHA512-224 -> SHA-512/224; other names are kept */
    static String jcaDigest(String name) {
        if (name.startsWith("SHA") && !name.startsWith("SHA-")) {
            return "SHA-" + name.substring(3).replace('-', '/');
        }
        return name;
    }
}
