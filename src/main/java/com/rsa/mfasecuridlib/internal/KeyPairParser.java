/*
 * Turns a Base64 PKCS#8 RSA private key and a Base64 X.509 RSA public key into a Nimbus JWK. The
 * private key is decoded and parsed first, then the public key. The modulus and public exponent
 * come from the public key and the private exponent from the private key, and the alias becomes
 * the key ID. A string that fails to decode is logged and rejected with IllegalArgumentException.
 */
package com.rsa.mfasecuridlib.internal;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyPairParser {

  public static final String TAG = "com.rsa.mfasecuridlib.internal.n2";

  public JWK parseKeyPair(String alias, String privateKeyString, String publicKeyString)
      throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

    // A null result from decoding stops the method before any key factory is created, so a bad
    // private string fails before the public string is looked at.
    byte[] privateKeyByte = Base64Codec.decodeBase64(privateKeyString);
    if (privateKeyByte == null) {
      SecurIdHelper.logInfo(TAG, "decodePrivateKey", "key is null");
      throw new IllegalArgumentException();
    }
    // Asks for this specific named provider, so the call throws NoSuchProviderException when that
    // provider is not registered.
    KeyFactory keyFactory = KeyFactory.getInstance("RSA", "JsafeJCE");
    PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(privateKeyByte);
    // The cast throws ClassCastException if the factory returns a key that is not an RSA private
    // key.
    RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8);

    byte[] publicKeyByte = Base64Codec.decodeBase64(publicKeyString);
    if (publicKeyByte == null) {
      SecurIdHelper.logInfo(TAG, "decodePublicKey", "key is null");
      throw new IllegalArgumentException();
    }
    keyFactory = KeyFactory.getInstance("RSA", "JsafeJCE");
    X509EncodedKeySpec pub = new X509EncodedKeySpec(publicKeyByte);
    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(pub);
    Base64URL modulus = Base64URL.encode(publicKey.getModulus());
    Base64URL publicExpo = Base64URL.encode(publicKey.getPublicExponent());
    Base64URL privateExpo = Base64URL.encode(privateKey.getPrivateExponent());

    // Only n, e and d are set, with the alias in the key ID position, and all CRT and certificate
    // fields are null. The public and private parts are not checked against each other here.
    RSAKey rsaKey = new RSAKey(modulus, publicExpo, privateExpo, null, null, null, null, null, null, null, null
        , null, null, alias, null, null, null, null, null);
    if (privateExpo == null) {
      throw new IllegalArgumentException("The private exponent must not be null");
    }
    return rsaKey;

  }
}
