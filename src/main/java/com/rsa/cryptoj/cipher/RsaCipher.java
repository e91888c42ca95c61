/*
 * RSA cipher engines built on a CryptoModule's asymmetric cipher, with nested variants that differ
 * in how the module cipher is named and when it is created. createCipher either uses the supplied
 * module or asks CipherModuleFactory to choose one from the services. It stores both the cipher
 * and the chosen module, and later calls such as buildAlgInputParams and engineSetPadding rely on
 * that module being set. Plain variants create the cipher in the constructor, the session variant
 * waits until engineInit, and the OAEP variants rebuild it from each parameter spec. Shared
 * methods accept only ECB mode, key sizes of 256 to 4096 bits and an optional blinding flag.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

// CHECKSTYLE:OFF
public class RsaCipher extends BaseCipher
{
    // CHECKSTYLE:ON
    private static final String notRsaKeyMessage = "Not an RSA key.";

    /**
     * The module may be null, in which case createCipher fills it in from the services.
     */
    public RsaCipher(String transformation, CipherProvider provider,
        List<CipherService> services, CryptoModule module)
    {
        super(transformation, provider, services);
        this.module = module;
    }

    // Uses the given module when present, otherwise lets the services pick one.
    void createCipher(String algName)
    {
        // When module and services are both null, neither branch runs and cipher stays as it was.
        // This is how Pkcs1SessionCipher defers cipher creation to engineInit.
        if (module != null) {
            cipher = module.newAsymmetricCipher(algName);
        } else if (services != null) {
            // The one-element array acts as an out-parameter. The factory writes the module it
            // chose into slot 0, so later calls such as newAlgInputParams use the same module as
            // the cipher.
            CryptoModule[] modules = new CryptoModule[1];
            cipher = CipherModuleFactory.newAsymmetricCipher(algName, provider, services, modules);
            module = modules[0];
        }
    }

    // CHECKSTYLE:OFF
    public static class Pkcs1ModuleCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        public Pkcs1ModuleCipher(CipherProvider provider, List<CipherService> services, CryptoModule module)
        {
            super("RSA/PKCS1", provider, services, module);
            // createCipher must run after super, which stores the transformation and module it
            // reads.
            createCipher(transformation);
        }
    }

    // CHECKSTYLE:OFF
    public static class ModuleNoPadCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        public ModuleNoPadCipher(CipherProvider provider, List<CipherService> services, CryptoModule module)
        {
            super("RSA/NoPad", provider, services, module);
            createCipher(transformation);
        }
    }

    // CHECKSTYLE:OFF
    public static class PaddingMappedNoPadCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        /**
         * Maps dash-free JCE padding names to the module's padding names. Each OAEP entry uses
         * SHA-1 for MGF1, whatever the main digest is.
         */
        private Map<String, String> paddingMap;

        public PaddingMappedNoPadCipher(CipherProvider provider, List<CipherService> services, CryptoModule module)
        {
            super("RSA/NoPad", provider, services, module);
            this.paddingMap = new HashMap<String, String>();
            this.paddingMap.put("OAEPWithSHA1AndMGF1Padding", "OAEP/SHA1/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA224AndMGF1Padding", "OAEP/SHA224/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA256AndMGF1Padding", "OAEP/SHA256/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA384AndMGF1Padding", "OAEP/SHA384/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA512224AndMGF1Padding", "OAEP/SHA512-224/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA512256AndMGF1Padding", "OAEP/SHA512-256/MGF1/SHA1");
            this.paddingMap.put("OAEPWithSHA512AndMGF1Padding", "OAEP/SHA512/MGF1/SHA1");
            this.paddingMap.put("PKCS1Padding", "PKCS1Padding");
            createCipher(transformation);
        }

        /**
         * replaceAll takes a regex, but a lone dash matches literally, so
         * "OAEPWithSHA-256AndMGF1Padding" becomes "OAEPWithSHA256AndMGF1Padding".
         */
        private String stripDashes(String source)
        {
            return source.replaceAll("-", "");
        }

        /**
         * Unknown names pass through unchanged, e.g. "NoPadding" stays "NoPadding", which leaves
         * the module to accept or refuse them.
         */
        private String mappedPadding(String padding)
        {
            String mappedName = this.paddingMap.get(padding);

            if (mappedName == null) {
                return padding;
            } else {
                return mappedName;
            }
        }

        @Override
        public void engineSetPadding(String paddingName) throws NoSuchPaddingException
        {
            // The dash-free name is stored in padding before the lookup, so it stays set even when
            // the module rejects it.
            this.padding = this.stripDashes(paddingName);

            try {
                // E.g. "OAEPWithSHA-256AndMGF1Padding" becomes "OAEPWithSHA256AndMGF1Padding" and
                // then "RSA/OAEP/SHA256/MGF1/SHA1". module must already be set, which createCipher
                // in the constructor does.
                this.cipher = this.module.newAsymmetricCipher("RSA/" + this.mappedPadding(this.padding));
            } catch (final Exception e) {
                // Any failure from the module, runtime ones included, is reported as
                // NoSuchPaddingException carrying the caller's original name.
                throw new NoSuchPaddingException("Padding mode " + paddingName + " is not supported.");
            }
        }
    }

    // CHECKSTYLE:OFF
    public static class Pkcs1SessionCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        public Pkcs1SessionCipher(CipherProvider provider, List<CipherService> services)
        {
            // With null services and a null module, no cipher exists until engineInit supplies a
            // session spec.
            super("RSA/PKCS1", provider, null, null);
        }

        @Override
        public void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
        {
            // A close-session spec first closes the current session, if there is one. On a first
            // call module is null, the instanceof checks fail and nothing is closed.
            if (params instanceof PKCS11CloseSessionParameterSpec) {
                CryptoModule m;
                // The module may be wrapped, so it is unwrapped before the SessionModule check.
                m = module instanceof WrappedModule ? ((WrappedModule)module).unwrap() : module;
                if (m instanceof com.rsa.crypto.ncm.SessionModule) {
                    ((com.rsa.crypto.ncm.SessionModule)m).closeSession();
                }
            } else if (!(params instanceof PKCS11SessionParameterSpec)) {
                // Anything other than the two session spec types is rejected, null included.
                throw new InvalidAlgorithmParameterException("spec needs to be of class PKCS11SessionParameterSpec.");
            }
            PKCS11SessionParameterSpec sessionParamSpec = (PKCS11SessionParameterSpec)params;
            // Each init opens a new session module and a fresh cipher on it, replacing both
            // fields.
            module = SessionModuleFactory.createModule(provider, sessionParamSpec);
            cipher = module.newAsymmetricCipher(transformation);
            // The session spec is used up here, so the base init receives null parameters.
            super.engineInit(mode, key, (AlgorithmParameterSpec)null, random);
        }
    }

    // CHECKSTYLE:OFF
    public static class Pkcs1SslCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        public Pkcs1SslCipher(CipherProvider provider, List<CipherService> services)
        {
            super("RSA/PKCS1BlockSSLPad", provider, services, null);
            createCipher(transformation);
        }
    }

    /**
     * Overridable hook over the global BlindingConfig switch; KeyWrapKemCipher also consults it.
     */
    protected boolean isBlindingEnabled()
    {
        return BlindingConfig.isEnabled();
    }

    @Override
    protected AlgInputParams buildAlgInputParams(AlgorithmParameterSpec algSpec)
        throws InvalidAlgorithmParameterException
    {
        // With blinding on, the module gets a params object holding only "blinding" = 0. With
        // blinding off, the null return means no extra inputs at all.
        if (isBlindingEnabled()) {
            AlgInputParams algInputs = module.newAlgInputParams();
            algInputs.set("blinding", 0);
            return algInputs;
        }

        return null;
    }

    @Override
    protected AlgorithmParameterSpec decodeParameterSpec(AlgorithmParameters params)
        throws InvalidAlgorithmParameterException
    {
        // Plain RSA takes no parameters, so any supplied AlgorithmParameters are ignored;
        // OaepCipher overrides this.
        return null;
    }

    @Override
    void onReset()
    {
    }

    @Override
    String getAlgorithmName()
    {
        return "RSA";
    }

    @Override
    protected int engineGetBlockSize()
    {
        // Delegates to the module cipher, so cipher must exist; for Pkcs1SessionCipher that means
        // after engineInit.
        return cipher.getBlockSize();
    }

    @Override
    public final int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        if (key == null) {
            throw new InvalidKeyException("Invalid key, was null");
        }
        // Secret keys report a size of 0 instead of failing.
        if (key instanceof SecretKeyType) {
            return 0;
        }

        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException(notRsaKeyMessage);
        }

        final RSAKey pubKey = (RSAKey)key;
        if (pubKey.getModulus() == null) {
            throw new InvalidKeyException("Invalid key, was null");
        }

        // The size is the modulus bit length, checked against 256 to 4096 inclusive. A 2048-bit
        // modulus returns 2048, while 255 and 4097 are refused.
        final int size = pubKey.getModulus().bitLength();
        if (size < 256) {
            throw new InvalidKeyException("Invalid key size: " + size + ", less than 256");
        }
        if (size > 4096) {
            throw new InvalidKeyException("Invalid key size: " + size + ", greater than 4096");
        }

        return size;
    }

    @Override
    public AlgorithmParameters engineGetParameters()
    {
        // Base RSA exposes no parameters; OaepCipher overrides this.
        return null;
    }

    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Only the exact string "ECB" passes; the check is case-sensitive, so "ecb" is refused.
        if (!mode.equals("ECB")) {
            throw new NoSuchAlgorithmException("Wrong mode, was " + mode + ", expected ECB.");
        }
    }

    @Override
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        // The base class accepts no padding change; PaddingMappedNoPadCipher overrides this.
        throw new NoSuchPaddingException("Padding algorithm " + paddingName + "is not supported");
    }

    // CHECKSTYLE:OFF
    public static class OaepCipher extends RsaCipher
        // CHECKSTYLE:ON
    {
        /**
         * Holds the spec used when init receives none, which is also the one engineGetParameters
         * reports. Each successful buildAlgInputParams replaces it.
         */
        OAEPParameterSpec oaepSpec = OAEPParameterSpec.DEFAULT;

        public OaepCipher(CipherProvider provider, List<CipherService> services)
        {
            super("RSA/OAEP", provider, services, null);
        }

        /**
         * Maps dashed JCE digest names to the module's dash-free form, e.g. "SHA-256" becomes
         * "SHA256". Any other name, such as "SHA512-224", passes through unchanged.
         */
        private String toJceDigestName(String digestName)
        {
            if ("SHA-1".equals(digestName)) {
                return "SHA1";
            }
            if ("SHA-224".equals(digestName)) {
                return "SHA224";
            }
            if ("SHA-256".equals(digestName)) {
                return "SHA256";
            }
            if ("SHA-384".equals(digestName)) {
                return "SHA384";
            }
            if ("SHA-512".equals(digestName)) {
                return "SHA512";
            }
            return digestName;
        }

        @Override
        protected AlgInputParams buildAlgInputParams(AlgorithmParameterSpec algSpec)
            throws InvalidAlgorithmParameterException
        {

            // A null spec reuses the stored one, so either a subclass preset or the last accepted
            // spec applies.
            AlgorithmParameterSpec specParams = (algSpec == null) ? oaepSpec : algSpec;
            if (!(specParams instanceof OAEPParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only OAEPParameterSpec is supported.");
            }

            OAEPParameterSpec oaepParams = (OAEPParameterSpec)specParams;

            String digest = toJceDigestName(oaepParams.getDigestAlgorithm());

            String mgfName = oaepParams.getMGFAlgorithm();
            // Only MGF1 is accepted, and its parameters must then be an MGF1ParameterSpec.
            if (!"MGF1".equals(mgfName)) {
                throw new InvalidAlgorithmParameterException("Unsupported MGF: " + mgfName);
            }

            AlgorithmParameterSpec mgfSpec = oaepParams.getMGFParameters();
            if (!(mgfSpec instanceof MGF1ParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Excepted an MGF1ParameterSpec for the MGF parameters.");
            }

            String mgfDigest = toJceDigestName(((MGF1ParameterSpec)mgfSpec).getDigestAlgorithm());

            PSource pSource = oaepParams.getPSource();
            if (!(pSource instanceof PSource.PSpecified)) {
                throw new InvalidAlgorithmParameterException("Unsupported PSource: " + pSource.getAlgorithm());
            }

            // Only PSource.PSpecified reaches this line, and its bytes are passed to the module as
            // "pSpecified".
            byte[] pSpecified = ((PSource.PSpecified)pSource).getValue();

            StringBuilder sb = new StringBuilder();
            // E.g. a SHA-256 digest with MGF1 over SHA-1 builds "RSA/OAEP/SHA256/MGF1/SHA1".
            sb.append(transformation).append("/").append(digest).append("/").append(mgfName).append("/").append(mgfDigest);

            // The cipher is recreated on every call because its name depends on the spec. This
            // must come before newAlgInputParams: the constructor passed a null module, and on a
            // first call createCipher is what sets it.
            createCipher(sb.toString());

            AlgInputParams algInputs = module.newAlgInputParams();
            algInputs.set("pSpecified", pSpecified);

            // Stored only after every check has passed, so a rejected spec leaves the previous one
            // in place.
            oaepSpec = oaepParams;

            return algInputs;
        }

        @Override
        protected AlgorithmParameterSpec decodeParameterSpec(AlgorithmParameters params)
            throws InvalidAlgorithmParameterException
        {
            // Null AlgorithmParameters give a null spec rather than an error.
            if (params == null) {
                return null;
            }

            try {
                return params.getParameterSpec(OAEPParameterSpec.class);
            } catch (final InvalidParameterSpecException e) {
                // Only the message of the original exception is kept.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        @Override
        public AlgorithmParameters engineGetParameters()
        {
            // The JCE provider is found from this cipher's provider and services. If it offers no
            // "OAEP" parameters or rejects the stored spec, null is returned.
            Provider jceProvider = com.rsa.jsafe.provider.ProviderLookup.getProvider(provider, services);

            try {
                AlgorithmParameters alg = AlgorithmParameters.getInstance("OAEP", jceProvider);
                alg.init(this.oaepSpec);
                return alg;
            } catch (final NoSuchAlgorithmException e) {
                return null;
            } catch (final InvalidParameterSpecException e) {
                return null;
            }
        }
    }

    // CHECKSTYLE:OFF
    public static class OaepSha1Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha1Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // Presets SHA-1 as the main digest, with MGF1 over SHA-1 and the default PSource; this
            // applies when init passes no spec.
            oaepSpec =
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha224Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha224Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // Only the main digest changes and MGF1 stays on SHA-1, so a null spec gives
            // "RSA/OAEP/SHA224/MGF1/SHA1".
            oaepSpec =
                new OAEPParameterSpec("SHA-224", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha256Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha256Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // With a null spec this builds "RSA/OAEP/SHA256/MGF1/SHA1".
            oaepSpec =
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha384Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha384Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // With a null spec this builds "RSA/OAEP/SHA384/MGF1/SHA1".
            oaepSpec =
                new OAEPParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha512Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha512Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // With a null spec this builds "RSA/OAEP/SHA512/MGF1/SHA1".
            oaepSpec =
                new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha512224Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha512224Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // toJceDigestName does not rewrite "SHA512-224", so this gives
            // "RSA/OAEP/SHA512-224/MGF1/SHA1", the same form PaddingMappedNoPadCipher produces.
            oaepSpec =
                new OAEPParameterSpec("SHA512-224", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }

    // CHECKSTYLE:OFF
    public static class OaepSha512256Cipher extends OaepCipher
        // CHECKSTYLE:ON
    {
        public OaepSha512256Cipher(CipherProvider provider, List<CipherService> services)
        {
            super(provider, services);
            // As with SHA512-224, the name passes through unchanged, giving
            // "RSA/OAEP/SHA512-256/MGF1/SHA1".
            oaepSpec =
                new OAEPParameterSpec("SHA512-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }

    }
}
