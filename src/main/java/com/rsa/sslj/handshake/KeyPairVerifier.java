/*
 * Checks that a private key belongs to the public key in the first certificate of a chain.
 * checkKeyPair first requires both keys to report the same algorithm name, then picks a test: RSA,
 * DSA and EC keys sign a one-byte message with the private key and verify it with the public key,
 * while Diffie-Hellman keys run a key agreement in both directions and compare the secrets. Any
 * mismatch raises an SSLException. The PKCS #11 signing path takes its session settings from the
 * shared Pkcs11Sessions object.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.JsseUtil;
import com.rsa.ssl.SSLException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

final class KeyPairVerifier
{
    private JsafeJCE provider;

    private SecureRandomHolder randomSource;

    Pkcs11Sessions sessions;

    KeyPairVerifier(JsafeJCE provider, SecureRandomHolder randomSource, Pkcs11Sessions sessions)
    {
        this.provider = provider;
        this.randomSource = randomSource;
        this.sessions = sessions;
    }

    /**
     * Generates a throwaway key pair on the same DH parameters as the private key, then computes
     * one secret from the private key with the fresh public key and another from the fresh private
     * key with the given public key; both equal g^(x*x0) mod p only when the public key is g^x for
     * the private exponent x.
     */
    private void verifyDhKeyPair(PrivateKey privateKey, PublicKey publicKey, String algorithm)
        throws SSLException, InvalidAlgorithmParameterException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        JSAFE_SecureRandom random = randomSource.getRandom();

        DHParameterSpec dpSpec = ((DHPrivateKey)privateKey).getParams();

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(algorithm, provider);

        keyPairGen.initialize(dpSpec, random);

        KeyPair kp = keyPairGen.generateKeyPair();

        PublicKey publicKey0 = kp.getPublic();
        PrivateKey privateKey0 = kp.getPrivate();

        KeyAgreement keyAgree = KeyAgreement.getInstance(algorithm, provider);
        keyAgree.init(privateKey, random);
        keyAgree.doPhase(publicKey0, true);
        byte[] secret1 = keyAgree.generateSecret();

        keyAgree.init(privateKey0, random);
        keyAgree.doPhase(publicKey, true);
        byte[] secret2 = keyAgree.generateSecret();

        if (!JsseUtil.arrayEquals(secret1, secret2))
        {
            throw new SSLException("Private key and public key does not match");
        }
    }

    private void verifySignatureKeyPair(PrivateKey privateKey, PublicKey publicKey, boolean usingPkcs11, String algorithm)
        throws SSLException, InvalidAlgorithmParameterException, InvalidKeyException,
               NoSuchAlgorithmException, SignatureException
    {
        // The signed content does not matter; a single zero byte is enough to tie the signature to
        // the key.
        byte[] dataToBeSigned = { (byte)0 };

        Signature sigToBeSigned;

        if (usingPkcs11)
        {
            // A PKCS #11 private key is signed through the provider's andPKCS11 variant using the
            // first configured session's parameters, while verification below still uses the plain
            // algorithm name.
            sigToBeSigned = Signature.getInstance(algorithm + "andPKCS11", provider);

            PKCS11SessionParameterSpec[] ps = sessions.getParameterSpecs();
            // getParameterSpecs returns null when there are no sessions, so this guards the ps[0]
            // access below.
            if (ps == null)
            {
                throw new SSLException("No PKCS #11 sessions configured whilst using a PKCS #11 private key");
            }

            sigToBeSigned.setParameter(ps[0]);
        }
        else
        {
            sigToBeSigned = Signature.getInstance(algorithm, provider);
        }

        sigToBeSigned.initSign(privateKey, randomSource.getRandom());
        sigToBeSigned.update(dataToBeSigned);
        byte[] signature = sigToBeSigned.sign();

        Signature sig = Signature.getInstance(algorithm, provider);

        sig.initVerify(publicKey);

        sig.update(dataToBeSigned);

        if (!sig.verify(signature))
        {
            throw new SSLException("Private key and public key does not match");
        }
    }

    void checkKeyPair(X509Certificate[] certChain, PrivateKey privateKey, boolean usingPkcs11) throws Exception
    {
        String privateAlgorithm = privateKey.getAlgorithm();

        // Only the first certificate in the chain is checked; it must hold the public key matching
        // this private key.
        PublicKey publicKey = certChain[0].getPublicKey();

        String publicAlgorithm = publicKey.getAlgorithm();

        if (!privateAlgorithm.equals(publicAlgorithm))
        {
            throw new SSLException("Private key and public key algorithms do not match");
        }

        if (publicAlgorithm.equals("EC"))
        {
            // EC always takes the non-PKCS #11 path, whatever usingPkcs11 says.
            verifySignatureKeyPair(privateKey, publicKey, false, "SHA1/ECDSA");
        }
        else if (publicAlgorithm.equals("RSA") || publicAlgorithm.equals("DSA"))
        {
            // For example, an RSA key yields the algorithm SHA1withRSA, or SHA1withRSAandPKCS11
            // when usingPkcs11 is true.
            verifySignatureKeyPair(privateKey, publicKey, usingPkcs11, "SHA1with" + publicAlgorithm);
        }
        else if (publicAlgorithm.equals("DiffieHellman"))
        {
            verifyDhKeyPair(privateKey, publicKey, publicAlgorithm);
        }
        else
        {
            throw new Exception("Unknown key format: " + publicAlgorithm);
        }
    }
}
