/*
 * Adapts a module Cipher to the JCE CipherSpi contract: every engine call forwards to the cipher
 * field. Init turns whatever parameters arrive into an AlgorithmParameterSpec, lets the subclass
 * convert it to module inputs, and maps the JCE mode onto module encrypt or decrypt. Each doFinal,
 * including those behind wrap and unwrap, ends with onReset. Module CryptoExceptions are rethrown
 * as the checked JCE exception that each engine method declares.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the JCE ciphers: each JCE call goes to the module cipher a subclass makes. Subclasses
 * turn parameter specs into module inputs. Wrap and unwrap run the module's encrypt and decrypt
 * over the key's encoding.
 */
public abstract class BaseCipher extends CipherSpi
{
    protected final String transformation;
    protected final CipherProvider provider;
    protected final List<CipherService> services;
    protected CryptoModule module;
    /**
     * Every engine method calls this directly, so it must be non-null before any JCE call.
     */
    protected Cipher cipher;
    protected String padding;

    protected BaseCipher(String transformation, CipherProvider provider, List<CipherService> services)
    {
        this.transformation = transformation;
        this.provider = provider;
        this.services = services;
    }

    protected abstract AlgInputParams buildAlgInputParams(AlgorithmParameterSpec algSpec)
        throws InvalidAlgorithmParameterException;

    protected abstract AlgorithmParameterSpec decodeParameterSpec(AlgorithmParameters params)
        throws InvalidAlgorithmParameterException;

    /** Called after each doFinal. */
    abstract void onReset();

    /** The key algorithm, for messages. */
    abstract String getAlgorithmName();

    @Override
    protected void engineInit(int mode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        try {
            // The cast is needed because a bare null would match both four-argument engineInit
            // overloads.
            engineInit(mode, key, (AlgorithmParameterSpec)null, random);
        } catch (final InvalidAlgorithmParameterException e) {
            // This overload cannot declare InvalidAlgorithmParameterException, so the failure
            // becomes an InvalidKeyException with the same message and cause.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The subclass decodes the parameters first, so a bad encoding fails before the module
        // cipher is touched.
        engineInit(mode, key, decodeParameterSpec(params), random);
    }

    @Override
    public void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        AlgInputParams inputs = buildAlgInputParams(params);
        // ENCRYPT_MODE and WRAP_MODE select module encrypt; DECRYPT_MODE, UNWRAP_MODE and any
        // other value select decrypt.
        boolean encrypt = mode == javax.crypto.Cipher.ENCRYPT_MODE || mode == javax.crypto.Cipher.WRAP_MODE;
        try {
            cipher.init(encrypt ? Cipher.ENCRYPT : Cipher.DECRYPT, key, inputs, random);
        } catch (final CryptoException e) {
            throw new InvalidKeyException("Invalid " + getAlgorithmName() + " key: " + e.getMessage(), e);
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int len)
    {
        return cipher.update(input, offset, len);
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
        throws ShortBufferException
    {
        // Computes the result into a new array first, then copies it into output through copy.
        return copy(engineUpdate(input, offset, len), output, outOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int len)
        throws IllegalBlockSizeException, BadPaddingException
    {
        try {
            return cipher.doFinal(input, offset, len);
        } catch (final CryptoException e) {
            // BadPaddingException has no cause constructor, hence initCause and the cast back from
            // Throwable.
            throw (BadPaddingException)new BadPaddingException(e.getMessage()).initCause(e);
        } finally {
            // Placed in finally, so the subclass resets after failed as well as successful finals.
            onReset();
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return copy(engineDoFinal(input, offset, len), output, outOffset);
    }

    private static int copy(byte[] result, byte[] output, int outOffset)
        throws ShortBufferException
    {
        // Example: a 16-byte output at offset 8 has room for 8 bytes, so a 12-byte result throws
        // and nothing is copied.
        if (output.length - outOffset < result.length) {
            throw new ShortBufferException("Output buffer needs " + result.length + " bytes.");
        }
        System.arraycopy(result, 0, output, outOffset, result.length);
        return result.length;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV()
    {
        // No IV is reported for any subclass, whatever its parameters.
        return null;
    }

    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("The key has no encoding.");
        }
        try {
            // Wrapping is a final encryption of the key's encoding, so the cipher must be
            // initialized in WRAP_MODE or ENCRYPT_MODE; IllegalBlockSizeException passes through
            // unchanged.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (final BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded;
        try {
            // GeneralSecurityException covers both IllegalBlockSizeException and
            // BadPaddingException from the final.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (final GeneralSecurityException e) {
            throw new InvalidKeyException("Cannot unwrap the key: " + e.getMessage(), e);
        }
        try {
            // The decrypted bytes are read as raw secret key material, a PKCS #8 private key or an
            // X.509 public key; a NoSuchAlgorithmException from KeyFactory.getInstance propagates
            // to the caller.
            switch (wrappedKeyType) {
            case javax.crypto.Cipher.SECRET_KEY:
                return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
            case javax.crypto.Cipher.PRIVATE_KEY:
                return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            case javax.crypto.Cipher.PUBLIC_KEY:
                return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encoded));
            default:
                throw new InvalidKeyException("Unknown key type " + wrappedKeyType);
            }
        } catch (final InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
