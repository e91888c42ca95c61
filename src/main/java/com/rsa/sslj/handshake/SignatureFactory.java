package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

public class SignatureFactory {
    
    static Signature createRawRsaPkcs11Signature(JsafeJCE jsafeJCE) throws NoSuchAlgorithmException {
        return Signature.getInstance("NONEwithRSAandPKCS11", jsafeJCE);
    }

    static Signature createRawRsaSignature(JsafeJCE jsafeJCE, boolean usePkcs11) throws NoSuchAlgorithmException {
        return Signature.getInstance(usePkcs11 ? "NONEwithRSAandPKCS11" : "NONEwithRSA", jsafeJCE);
    }

    /**
     * @param scheme
     *            the SignatureScheme to use; may be null
     * @param jsafeJCE
     *            the JsafeJCE for the signature
     * @return the Signature object created for the scheme or the default one
     * @throws NoSuchAlgorithmException
     *             on errors
     */
    static Signature createRsaSignature(SignatureScheme scheme, JsafeJCE jsafeJCE) throws NoSuchAlgorithmException {
        String schemeName = "MD5andSHA1withRSA";
        if (scheme != null) {
            if (scheme.getHashName().equals("RSA") && scheme.getSignatureName().equals("MD5")) {
                throw new SslRuntimeException("RSA with MD5 is not supported");
            } else {
                schemeName = scheme.toString();
            }
        }
        return Signature.getInstance(schemeName, jsafeJCE);
    }

    /**
     * @param scheme
     *            the SignatureScheme to use; may be null
     * @param jsafeJCE
     *            the JsafeJCE for the signature
     * @return the Signature object created for the scheme or the default one
     * @throws NoSuchAlgorithmException
     *             on errors
     */
    static Signature createDsaSignature(SignatureScheme scheme, JsafeJCE jsafeJCE, boolean usePkcs11) throws NoSuchAlgorithmException {
        if (usePkcs11) {
            return Signature.getInstance("SHA1withDSAandPKCS11", jsafeJCE);
        }
        String schemeName = "SHA1withDSA";
        if (scheme != null) {
            if (scheme.getHashName().equals("DSA") && scheme.getSignatureName().equals("MD5")) {
                throw new SslRuntimeException("DSA with MD5 is not supported");
            } else {
                schemeName = scheme.toString();
            }
        }
        return Signature.getInstance(schemeName, jsafeJCE);
    }

    /**
     * @param scheme
     *            the SignatureScheme to use
     * @param jsafeJCE
     *            the JsafeJCE for the signature
     * @return the Signature object created from the scheme or the default one
     * @throws NoSuchAlgorithmException
     *             on errors
     */
    static Signature createEcdsaSignature(SignatureScheme scheme, JsafeJCE jsafeJCE) throws NoSuchAlgorithmException {
        return Signature.getInstance(scheme != null ? scheme.toString() : "SHA1withECDSA", jsafeJCE);
    }
}
