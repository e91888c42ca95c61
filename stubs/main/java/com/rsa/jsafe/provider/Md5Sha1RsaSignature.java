/*
 * Stand-in for the Crypto-J signature "MD5andSHA1withRSA" (outside toolkit, not available):
 * the TLS 1.0/1.1 RSA signature over MD5(data) || SHA-1(data) with PKCS#1 v1.5 padding and no
 * DigestInfo, done with the JDK's "NONEwithRSA".
 */
package com.rsa.jsafe.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class Md5Sha1RsaSignature extends SignatureSpi {
    private final MessageDigest md5;
    private final MessageDigest sha1;
    private final Signature rsa;

    public Md5Sha1RsaSignature() throws NoSuchAlgorithmException {
        md5 = MessageDigest.getInstance("MD5");
        sha1 = MessageDigest.getInstance("SHA-1");
        rsa = Signature.getInstance("NONEwithRSA");
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        md5.reset();
        sha1.reset();
        rsa.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        md5.reset();
        sha1.reset();
        rsa.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) {
        md5.update(b);
        sha1.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha1.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        rsa.update(md5.digest());
        rsa.update(sha1.digest());
        return rsa.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        rsa.update(md5.digest());
        rsa.update(sha1.digest());
        return rsa.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
