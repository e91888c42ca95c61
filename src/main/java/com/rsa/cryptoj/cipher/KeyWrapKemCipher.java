/*
 * Builds RSA-KEM key-wrap ciphers that turn a KEMKWSParameterSpec into the module's input
 * parameters. buildAlgInputParams takes the given spec, or the stored default when none is given.
 * It copies the spec's key length and other-info, then hands the nested key-wrap cipher spec to
 * the subclass hook applyKeyWrapCipherSpec. The three nested subclasses fix the wrap algorithm in
 * the transformation string. Two of them reject any nested spec, and the CCM one copies the spec's
 * MAC length, nonce and length values.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.KEMKWSParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class KeyWrapKemCipher extends RsaCipher
{
    KEMKWSParameterSpec keyWrapSpec;

    /**
     * The cipher is created right after super, so it exists before any init. The subclasses pass a
     * null module, so createCipher lets the services pick one and records it.
     */
    public KeyWrapKemCipher(String transformation, CipherProvider provider,
        List<CipherService> services, CryptoModule module)
    {
        super(transformation, provider, services, module);
        createCipher(this.transformation);
        keyWrapSpec = KEMKWSParameterSpec.DEFAULT;
    }

    /**
     * Every mode name is refused, ECB included, unlike the base RSA cipher, which accepts ECB.
     */
    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        throw new NoSuchAlgorithmException("Mode not supported");
    }

    /**
     * The engine signature allows no checked exceptions, so a CryptoException from the module is
     * rethrown as IllegalStateException with the original as its cause.
     */
    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len)
    {
        try {
            this.cipher.updateAAD(src, offset, len);
        } catch (final CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected AlgInputParams buildAlgInputParams(AlgorithmParameterSpec spec)
        throws InvalidAlgorithmParameterException
    {
        // A null spec falls back to keyWrapSpec, which the constructor sets to
        // KEMKWSParameterSpec.DEFAULT.
        if (spec == null) {
            spec = keyWrapSpec;
        }
        if (!(spec instanceof KEMKWSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Expected KEMKWSParameterSpec");
        }

        KEMKWSParameterSpec kemKeyWrapSpec = (KEMKWSParameterSpec)spec;
        // module must be set at this point; in the subclasses it comes from createCipher in the
        // constructor.
        AlgInputParams algInputParams = module.newAlgInputParams();
        algInputParams.set("keyBits",
            kemKeyWrapSpec.getKeyWrapKeyLength());
        algInputParams.set("info", kemKeyWrapSpec.getOtherInfo());
        // Runs after the common keys are set, so the subclass only adds to or rejects the nested
        // spec. An exception here discards the half-filled params.
        applyKeyWrapCipherSpec(algInputParams, kemKeyWrapSpec.getKeyWrapCipherSpec());
        // Adds the same blinding flag the base RSA cipher uses, on top of the key-wrap values.
        if (isBlindingEnabled()) {
            algInputParams.set("blinding", 0);
        }
        return algInputParams;
    }

    /**
     * Hook for the nested key-wrap cipher spec. specParams may be null, and implementations throw
     * when the spec does not suit their wrap algorithm.
     */
    protected abstract void applyKeyWrapCipherSpec(AlgInputParams algInputParams,
        AlgorithmParameterSpec specParams)
        throws InvalidAlgorithmParameterException;

    public static class AesKwCipher extends KeyWrapKemCipher
    {
        public AesKwCipher(String digest, CipherProvider provider,
            List<CipherService> services)
        {
            // E.g. a digest of "SHA256" gives "RSA/KEMKWS/SSKDF/SHA256/AESKeyWrapRFC3394".
            super("RSA/KEMKWS/SSKDF/" + digest + "/AESKeyWrapRFC3394", provider,
                services, null);
        }

        @Override
        protected void applyKeyWrapCipherSpec(AlgInputParams algInputParams,
            AlgorithmParameterSpec specParams)
            throws InvalidAlgorithmParameterException
        {
            // This wrap takes no parameters of its own, so any nested spec is an error.
            if (specParams != null) {
                throw new InvalidAlgorithmParameterException("KEMKWSParameterSpec.getKeyWrapCipherSpec() should return null for RSA-KEM-KWS/AES-KW cipher");
            }
        }
    }

    public static class AesKwpCipher extends KeyWrapKemCipher
    {
        public AesKwpCipher(String digest, CipherProvider provider,
            List<CipherService> services)
        {
            super("RSA/KEMKWS/SSKDF/" + digest + "/AESKeyWrapRFC5649", provider,
                services, null);
        }

        @Override
        protected void applyKeyWrapCipherSpec(AlgInputParams algInputParams,
            AlgorithmParameterSpec specParams)
            throws InvalidAlgorithmParameterException
        {
            // As with AesKwCipher, any nested spec is refused for this wrap.
            if (specParams != null) {
                throw new InvalidAlgorithmParameterException("KEMKWSParameterSpec.getKeyWrapCipherSpec() should return null for RSA-KEM-KWS/AES-KWP cipher");
            }
        }
    }

    public static class CcmKeyWrapCipher extends KeyWrapKemCipher
    {
        public CcmKeyWrapCipher(String digest, CipherProvider provider,
            List<CipherService> services)
        {
            super("RSA/KEMKWS/SSKDF/" + digest + "/AES/CCM/NoPad", provider, services, null);
        }

        @Override
        protected void applyKeyWrapCipherSpec(AlgInputParams algInputParams,
            AlgorithmParameterSpec specParams)
            throws InvalidAlgorithmParameterException
        {
            // With no nested spec, none of the CCM keys are set.
            if (specParams == null) {
                return;
            }
            if (!(specParams instanceof CCMParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected getKeyWrapCipherSpec to be CCMParameterSpec");
            }
            CCMParameterSpec ccmParams = (CCMParameterSpec)specParams;
            // All four CCM values are copied as given, with no range checks here.
            algInputParams.set("macLen", ccmParams.getMacLength());
            algInputParams.set("nonce", ccmParams.getNonce());
            algInputParams.set("authDataLen", ccmParams.getAssociatedDataLength());
            algInputParams.set("payloadLen", ccmParams.getPayloadLength());
        }
    }
}
