/*
 * Turns TLS tuning options from java.security Security properties, and for some keys system
 * properties, into final fields that are computed once in the static initializer. The public
 * getters then return those cached values. Malformed numeric options are stored as -1 instead of
 * failing class load, and only the matching getter reports them as IllegalArgumentException. A few
 * getters (private key validation, old session cache behaviour, CBC protection) re-read their
 * property on every call. Loading the class also parses default DHE parameter pairs and registers
 * them with DhKeyExchange. It also splits jdk.tls.disabledAlgorithms into entries and KEYSIZE
 * constraints.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.math.BigInteger;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.spec.DHParameterSpec;

public class SslSecurityProperties
{
    private static final String permitNoCloseNotifyKey = "com.rsa.ssl.compatibility.socketshutdown.permitnoclosenotify";
    /**
     * Returned by parseMaxAppDataBufSize when the property is unset. Values below
     * minMaxAppDataBufSize are rejected as -1.
     */
    private static final int defaultMaxAppDataBufSize = 131072;
    private static final int minMaxAppDataBufSize = 32768;
    private static final String serverSecureRenegotiationKey = "com.rsa.ssl.server.compatibility.securerenegotiation";
    private static final String serverRequireUpdatedPeerKey = "com.rsa.ssl.server.compatibility.securerenegotiation.requireupdatedpeer";
    private static final String clientRequireUpdatedPeerKey = "com.rsa.ssl.client.compatibility.securerenegotiation.requireupdatedpeer";
    private static final String rsaMd5SignatureKey = "com.rsa.ssl.rsamd5signature";
    private static final String renegotiationKey = "com.rsa.ssl.renegotiation";
    private static final String validatePrivateKeyKey = "com.rsa.ssl.validateprivatekey";
    private static final String sessionCacheSizeOldBehaviorKey = "com.rsa.ssl.session.cachesize.old.behavior";
    private static final String disabledAlgorithmsKey = "jdk.tls.disabledAlgorithms";
    private static final String cbcProtectionKey = "jsse.enableCBCProtection";
    private static final String trueValue = "true";

    /**
     * Read only as a system property, by parseEphemeralDhKeySize. defaultDhKeySize, dhKeySizeLarge
     * and dhKeySizeSmall are the sizes its named modes map to.
     */
    private static final String ephemeralDhKeySizeKey = "jdk.tls.ephemeralDHKeySize";
    private static final int defaultDhKeySize = 1024;

    public static final String maxAppDataBufSizeKey = "com.rsa.ssl.compatibility.maxappdatabufsize";

    private static final int dhKeySizeLarge = 2048;
    private static final int dhKeySizeSmall = 768;
    private static final String trueString = "true";

    /**
     * Each extension option has a current key and a legacy key. getSecurityPropertyWithFallback
     * reads the legacy key first.
     */
    private static final String serverTruncatedHmacKey = "com.rsa.sslj.tlsextensions.server.truncatedhmac";
    private static final String serverSniKey = "com.rsa.sslj.tlsextensions.server.servernameindication";
    private static final String serverTruncatedHmacLegacyKey = "com.rsa.ssl.tlsextensions.server.truncatedhmac";
    private static final String serverSniLegacyKey = "com.rsa.ssl.tlsextensions.server.servernameindication";

    private static final String dheKeySizeLimitKey = "com.rsa.ssl.server.keyexchange.dhe.keysize.limit";
    private static final String allowNullTrustIssuerKey = "com.rsa.ssl.server.allownulltrustissuer";
    private static final String defaultDheParametersKey = "jdk.tls.server.defaultDHEParameters";

    private static final String clientSniKey = "com.rsa.sslj.tlsextensions.client.servernameindication";
    private static final String clientTruncatedHmacKey = "com.rsa.sslj.tlsextensions.client.truncatedhmac";
    private static final String clientMaxFragmentLengthKey = "com.rsa.sslj.tlsextensions.client.maxfragmentlength.length";
    private static final String clientSniLegacyKey = "com.rsa.ssl.tlsextensions.client.servernameindication";
    private static final String clientTruncatedHmacLegacyKey = "com.rsa.ssl.tlsextensions.client.truncatedhmac";
    private static final String clientMaxFragmentLengthLegacyKey = "com.rsa.ssl.tlsextensions.client.maxfragmentlength.length";

    private static final String minDheKeySizeKey = "com.rsa.ssl.client.keyexchange.dhe.minkeysize";
    private static final int defaultMinDhKeySize = 1024;

    private static final String layeredSocketUseAvailableKey = "com.rsa.ssl.compatibility.layeredsocket.useavailable";

    /*================== Definitions =====================*/
    private static final boolean serverTruncatedHmacEnabled;
    private static final boolean serverSniEnabled;
    private static final boolean dheKeySizeLimited;
    private static final boolean nullTrustIssuerAllowed;
    private static final boolean clientSniEnabled;
    private static final boolean clientTruncatedHmacEnabled;
    /**
     * 0 when unset, 1 to 4 for a valid length, -1 when invalid; see parseMaxFragmentLength.
     */
    private static final int maxFragmentLengthCode;

    /**
     * One of the allowed key sizes, or -1 when the property holds anything else.
     */
    private static final int minDhKeySizeCode;
    private static final boolean layeredSocketUseAvailable;
    private static final boolean permitNoCloseNotify;
    /**
     * Buffer size in bytes, or -1 for an invalid property value.
     */
    private static final int maxAppDataBufSize;

    private static final boolean clientRequireUpdatedPeer;
    private static final boolean serverRequireUpdatedPeer;
    private static final boolean serverSecureRenegotiation;
    private static final boolean renegotiationEnabled;

    private static final boolean rsaMd5SignatureEnabled;
    /**
     * Upper-cased entries of jdk.tls.disabledAlgorithms. It must be assigned before
     * disabledKeySizeConstraints, which is parsed from it.
     */
    private static final List disabledAlgorithms;
    private static final List disabledKeySizeConstraints;

    /**
     * Null when the jdk.tls.ephemeralDHKeySize system property is unset, so callers of
     * getEphemeralDhParams must handle null.
     */
    private static final EphemeralDhSize ephemeralDhParams;
    /*================== Definitions =====================*/

    /*================ Private Methods ====================*/
    private static int parseMaxFragmentLength()
    {
        // Maps the requested length to the TLS max_fragment_length code: 512 gives 1, 1024 gives
        // 2, 2048 gives 3 and 4096 gives 4. Unset gives 0, meaning no extension. Anything else,
        // such as 8192 or "abc", gives -1, so getMaxFragmentLength throws at use instead of the
        // class failing to load.
        String propertyValue = getSecurityPropertyWithFallback
            (
            clientMaxFragmentLengthKey,
            clientMaxFragmentLengthLegacyKey
            );

        int parsedValue;

        if (propertyValue == null)
            return 0;

        try
        {
            parsedValue = Integer.parseInt(propertyValue);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }

        switch (parsedValue)
        {
            case 512:
                return 1;
            case 1024:
                return 2;
            case 2048:
                return 3;
            case 4096:
                return 4;
        }
        return -1;
    }

    private static int parseMinDhKeySize()
    {
        // Only the one key is read, with no legacy fallback and no system property. Unset means
        // 1024.
        String propertyValue = Security.getProperty(minDheKeySizeKey);

        if (propertyValue == null)
        {
            return defaultMinDhKeySize;
        }

        int parsedValue;

        try
        {
            parsedValue = Integer.parseInt(propertyValue);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }

        // Only a set of allowed values are valid
        int[] validValues =
         {
            768, defaultMinDhKeySize, 2048, 3072
         };

        // binarySearch needs a sorted array, which validValues is. For example, 1536 is not found
        // and gives -1, while 2048 is returned unchanged.
        if (java.util.Arrays.binarySearch(validValues, parsedValue) < 0)
        {
            return -1;
        }

        return parsedValue;
    }

    private static int parseMaxAppDataBufSize()
    {
        int maxAppDataBufSize;
        String maxAppDataBufSizeStr =
                                    Security.getProperty(maxAppDataBufSizeKey);
        if (maxAppDataBufSizeStr == null)
        {
            return defaultMaxAppDataBufSize;
        }
        try
        {
            maxAppDataBufSize = Integer.parseInt(maxAppDataBufSizeStr);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
        // For example, 65536 is kept, but 20000 is below the 32768 floor and becomes -1, so
        // getMaxAppDataBufSize throws.
        if (maxAppDataBufSize < minMaxAppDataBufSize)
        {
            return -1;
        }

        return maxAppDataBufSize;
    }

    /*================ Private Methods ====================*/

    /*================== Methods ===========================*/

    public static String getProperty(String key)
    {
        // A Security property with the same key wins. The system property is consulted only when
        // no Security property is set.
        String value = Security.getProperty(key);
        if (value != null)
        {
            return value;
        }
        return System.getProperty(key);
    }

    public static String getPropertyOrDefault(String key, String defaultValue)
    {
        // The default applies only when neither the Security nor the system property has the key.
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
    /**
     * Check if the server should be sending truncated HMAC extensions or no.
     */
    public static boolean isServerTruncatedHmacEnabled()
    {
        return serverTruncatedHmacEnabled;

    }

    /**
     * Check if the server should be sending ServerNameIndication extensions
     * or not.
     */
    public static boolean isServerSniEnabled()
    {
        return serverSniEnabled;
    }

    private static boolean isEnabledProperty(String propertyName)
    {
        // Reads Security properties only. The result is true only for "enabled" in any letter
        // case.
        String property = Security.getProperty(propertyName);

        return isEnabledValue(property);
    }


    private static boolean isEnabledPropertyWithFallback(String propertyName, String legacyPropertyName)
    {
        // Opt-in: on only when the value found is "enabled".
        String property = getSecurityPropertyWithFallback(propertyName, legacyPropertyName);
        return isEnabledValue(property);
    }

    public static boolean isDheKeySizeLimited()
    {
        return dheKeySizeLimited;
    }

    private static boolean isNotDisabledProperty(String propertyName)
    {
        String value = Security.getProperty(propertyName);

        return isNotDisabledValue(value);
    }


    private static boolean isNotDisabledPropertyWithFallback(String propertyName, String legacyPropertyName)
    {
        // Opt-out: on unless the value is "disabled" in any case, so an unset key or "yes" both
        // mean on.
        String property = getSecurityPropertyWithFallback(propertyName, legacyPropertyName);
        return isNotDisabledValue(property);
    }

    private static String getSecurityPropertyWithFallback(String propertyName, String legacyPropertyName)
    {
        // The legacy key is checked first, so when both keys are set the legacy value is used.
        String value = Security.getProperty(legacyPropertyName);
        if (value == null)
        {
            value = Security.getProperty(propertyName);
        }
        return value;
    }

    public static boolean isNullTrustIssuerAllowed()
    {
        return nullTrustIssuerAllowed;
    }

    private static boolean isEnabledValue(String value)
    {
        // For example, "ENABLED" gives true, while "true", "on" or null give false.
        return value != null && value.equalsIgnoreCase("enabled");
    }

    public static boolean isClientTruncatedHmacEnabled()
    {
        return clientTruncatedHmacEnabled;
    }

    private static boolean isNotDisabledValue(String value)
    {
        // For example, null or "off" give true, while "Disabled" gives false.
        return value == null || !value.equalsIgnoreCase("disabled");
    }

    public static boolean isClientSniEnabled()
    {
        return clientSniEnabled;
    }

    public static boolean hasMaxFragmentLength()
    {
        // The error code -1 also counts as present, so an invalid value surfaces in
        // getMaxFragmentLength, not here.
        return maxFragmentLengthCode != 0;
    }

    public static int getMaxFragmentLength()
    {
        // The -1 stored during class load is reported here, at first use.
        if (maxFragmentLengthCode == -1)
        {
            throw new IllegalArgumentException("Illegal value for security property com."
                    + "rsa.ssl.tlsextensions.client.maxfragmentlength.length, "
                    + "expected one of {512,1024,2048,4096}.");
        }

        return maxFragmentLengthCode;
    }

    public static int getMinDhKeySize()
    {
        // An invalid property value is reported on this call rather than when the class loads.
        if (minDhKeySizeCode == -1)
        {
            throw new IllegalArgumentException("Illegal value for security property com."
                    + "rsa.ssl.client.keyexchange.dhe.minkeysize, "
                    + "expected one of {768,1024,2048,3072}.");
        }

        return minDhKeySizeCode;
    }

    public static boolean isLayeredSocketUseAvailable()
    {
        return layeredSocketUseAvailable;
    }

    public static boolean isPermitNoCloseNotify()
    {
        return permitNoCloseNotify;
    }

    public static int getMaxAppDataBufSize()
    {
        if (maxAppDataBufSize == -1)
        {
            throw new IllegalArgumentException
            (
            "Illegal value for security property " + maxAppDataBufSizeKey +
            ", must be at least " + minMaxAppDataBufSize + "."
            );
        }
        return maxAppDataBufSize;
    }

    public static boolean isServerSecureRenegotiation()
    {
        return serverSecureRenegotiation;
    }

    public static boolean isServerRequireUpdatedPeer()
    {
        return serverRequireUpdatedPeer;
    }

    public static boolean isClientRequireUpdatedPeer()
    {
        return clientRequireUpdatedPeer;
    }

    public static boolean isRenegotiationEnabled()
    {
        return renegotiationEnabled;
    }

    public static boolean isValidatePrivateKey()
    {
        // Re-read on every call. It is on when the key is unset in both sources, and off for any
        // set value other than "enabled".
        return isEnabledValue(getPropertyOrDefault(validatePrivateKeyKey, "enabled"));
    }

    public static boolean isSessionCacheSizeOldBehavior()
    {
        // Re-read on every call, and off unless the key is set to "enabled".
        return isEnabledValue(getPropertyOrDefault(sessionCacheSizeOldBehaviorKey, "disabled"));
    }

    public static boolean isRsaMd5SignatureEnabled()
    {
        return rsaMd5SignatureEnabled;
    }

    public static boolean isCbcProtectionEnabled()
    {
        // Reads a system property only, on every call, with a default of true. parseBoolean gives
        // false for any value other than "true" in any case.
        return Boolean.parseBoolean(System.getProperty(cbcProtectionKey, trueValue));
    }

    public static List getDisabledAlgorithms()
    {
        // Returns the same list instance on every call.
        return disabledAlgorithms;
    }

    public static List getDisabledKeySizeConstraints()
    {
        // Each entry is a DisabledAlgorithmConstraint built by parseKeySizeConstraints.
        return disabledKeySizeConstraints;
    }

    public static EphemeralDhSize getEphemeralDhParams()
    {
        return ephemeralDhParams;
    }

    /**
     * Holds two DH key sizes and a flag that picks the effective one; parseEphemeralDhKeySize
     * builds it. For example, (1024, 2048, matched) gives an effective size of 1024, while (1024,
     * 2048) unmatched gives 2048.
     */
    public static class EphemeralDhSize
    {
        /**
         * Minimum key size; also the effective size when matched.
         */
        private int firstSize;

        /**
         * Effective key size when not matched.
         */
        private int secondSize;

        /**
         * Whether the effective size follows the first size.
         */
        private boolean matched;

        /*==================== Constructor ====================*/
        EphemeralDhSize(int firstSize, int secondSize)
        {
            this.firstSize = firstSize;
            this.secondSize = secondSize;
            this.matched = false;
        }

        /**
         * Delegates to the two-size constructor, which clears matched, then sets the flag.
         */
        EphemeralDhSize(int firstSize, int secondSize, boolean matched)
        {
            this(firstSize, secondSize);
            this.matched = matched;
        }

        /*=============== public access methods ===============*/

        public int getFirstSize()
        {
            return firstSize;
        }

        public int getEffectiveSize()
        {
            return matched? firstSize : secondSize;
        }

        /**
         * Returns the same value as getFirstSize.
         */
        public int getMinSize()
        {
            return firstSize;
        }

        public int getSecondSize()
        {
            return secondSize;
        }

        public boolean isMatched()
        {
            return matched;
        }
    }

    /**
     * Auxiliary class to store jdk.tls.disabledAlgorithms KEYSIZE constraints.
     */
    public static class DisabledAlgorithmConstraint
    {
        private String algorithm;
        /**
         * Comparison token as written in the constraint, such as "<" or "<=". It is kept as a
         * string and not interpreted here.
         */
        private String operator;
        private int keyLength;

        /*==================== Constructor ====================*/
        DisabledAlgorithmConstraint(String algorithm, String operator,
                int keyLength)
        {
            this.algorithm = algorithm;
            this.operator = operator;
            this.keyLength = keyLength;
        }

        /*=============== public access methods ===============*/

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getOperator()
        {
            return operator;
        }

        public int getKeyLength()
        {
            return keyLength;
        }
    }

    /**
     * Indexes of jdk.tls.disabledAlgorithms KEYSIZE constraint tokens.
     */
    private enum ConstraintField
    {
        /**
         * Ordinals give token positions: algorithm 0, the KEYSIZE word 1, operator 2, length 3.
         * The number of constants, 4, is also the required token count.
         */
        ALGORITHM,
        IDENTIFIER,
        OPERATOR,
        KEY_LENGTH
    }

    private static List parseKeySizeConstraints()
    {
        // Walks disabledAlgorithms, so it must run after that field is assigned.
        List keySizeConstraints = new ArrayList();
        for (String algorithmConstraint :
                (List<String>) disabledAlgorithms)
        {
            // Matches the upper-case word because the entries were upper-cased when the list was
            // built, so "keySize" in the property is found.
            if (algorithmConstraint.contains("KEYSIZE"))
            {
                String[] tokens = algorithmConstraint.split("\\s+");
                // For example, "DH KEYSIZE < 768" splits into four tokens and yields (DH, <, 768).
                // "DH KEYSIZE<768" splits into two tokens and is skipped.
                if (tokens.length != ConstraintField.values().length)
                {
                    // skip constraints with an unexpected number of tokens
                    continue;
                }
                try
                {
                    keySizeConstraints.add(new DisabledAlgorithmConstraint(
                            tokens[ConstraintField.ALGORITHM.ordinal()],
                            tokens[ConstraintField.OPERATOR.ordinal()],
                            Integer.parseInt(
                                    tokens[ConstraintField.KEY_LENGTH.ordinal()]
                            )
                    ));
                }
                catch (NumberFormatException nfe)
                {
                    // A non-numeric length such as "DH KEYSIZE < ABC" throws. Because this runs
                    // from the static initializer, the class then fails to load.
                    throw new IllegalArgumentException("Illegal value for "
                            + disabledAlgorithmsKey + " key size constraint");
                }
            }
        }
        return keySizeConstraints;
    }

    private enum DheParameterField
    {
        /**
         * Ordinals give positions in each parsed pair: the prime first, the generator second.
         */
        DHE_PRIME_MODULUS,
        DHE_BASE_GENERATOR
    }

    /*
     * Parse the value of the default DH Ephemeral parameters property and register the parameter specs.
     *
     * The property value is a comma separated list of hex pairs of the form:
     * {DH_Prime_Modulus, DH_Base_Generator}
     */
    private static void loadDefaultDheParameters()
    {
        // Reads the Security property, then the system property. It runs from the static
        // initializer, so the pairs are registered once, when the class loads.
        String propertyValue = getPropertyOrDefault(defaultDheParametersKey, "");

        // clean up the value of all whitespaces
        propertyValue = propertyValue.replaceAll("\\s", "").toUpperCase();

        // split the values of the property according to the format "},{"'
        ArrayList dheArguments = new ArrayList(Arrays.asList(propertyValue.split("\\},\\{")));
        Iterator itr = dheArguments.iterator();
        while(itr.hasNext())
        {
            // clean up each of the arrays of all non-hex values (including the { and })
            String[] dheParamArray = ((String) itr.next()).replaceAll(
                    "[^A-F0-9,]", "").split(",+");
            // Everything was upper-cased first, so the character filter keeps lowercase hex digits
            // and drops braces and any other character. A pair that does not yield exactly two
            // values is skipped.
            if (dheParamArray.length != DheParameterField.values().length)
            {
                continue;
            }

            // Both values parse as hex; for example, "{17,2}" gives p = 23 and g = 2.
            BigInteger p = new BigInteger(dheParamArray[DheParameterField.DHE_PRIME_MODULUS.ordinal()], 16);
            BigInteger g = new BigInteger(dheParamArray[DheParameterField.DHE_BASE_GENERATOR.ordinal()], 16);
            BigInteger q;

            // determine q
            DhKeyExchange.PrimeKey key = new DhKeyExchange.PrimeKey(p, g);
            // A known (p, g) pair reuses the q of the spec already held in
            // DhKeyExchange.paramSpecsByPrime, which is cast to X942DHParameterSpec.
            DHParameterSpec spec = DhKeyExchange.paramSpecsByPrime.get(key);

            if (spec != null)
            {
                q = ((X942DHParameterSpec) spec).getQ();
            }
            else if (g.intValue() == 2)
            {
                // For generator 2, q is (p - 1) / 2; for example, p = 23 gives q = 11.
                q = p.subtract(new BigInteger("1")).divide(g);
            }
            else
            {
                // With an unknown prime and any other generator, no q is derived and the pair is
                // skipped.
                continue;
            }

            // register spec
            X942DHParameterSpec x942Spec = new X942DHParameterSpec(p, g, q);
            // Registered under the bit length of p, since toString(2) has no leading zeros. A
            // 2048-bit prime registers as 2048, and p = 23 (10111) as 5.
            DhKeyExchange.registerParamSpec(Integer.valueOf(p.toString(2).length()), x942Spec);
        }
    }
    /**
     * valueOf is case-sensitive, so the property text must match a constant name exactly: "legacy"
     * works and "Legacy" does not.
     */
    private enum EphemeralDhMode
    {
        Undefined,
        legacy,
        matched
    }

    /*
     * Parse the value of the EphemeralDhKeySize system property.
     * If not set at all, return null.
     * If numeric, both sizes take that value; otherwise the value names a mode.
     */
    private static EphemeralDhSize parseEphemeralDhKeySize()
    {
        // Read only as a system property, never from Security properties.
        String value = System.getProperty(ephemeralDhKeySizeKey, null);
        if (value == null)
        {
            return null;
        }

        EphemeralDhSize defaultSize;

        // A digits-only value sets both sizes to that number with matched false, so "3072" gives
        // an effective size of 3072. Digits beyond int range make parseInt throw
        // NumberFormatException here, outside the try.
        if (Pattern.matches("[0123456789]+", value))
        {
            defaultSize = new EphemeralDhSize(Integer.parseInt(value), Integer.parseInt(value));
            return defaultSize;
        }

        try
        {
            EphemeralDhMode dhMode = EphemeralDhMode.valueOf(value);
            // Undefined gives 1024/1024 and legacy gives 768/768. Matched gives first 1024 and
            // second 2048 with the flag set, so its effective size is 1024.
            switch (dhMode)
            {
                case Undefined:
                    return new EphemeralDhSize(defaultDhKeySize, defaultDhKeySize);
                case matched:
                    return new EphemeralDhSize(defaultDhKeySize, dhKeySizeLarge, true);
                case legacy:
                    return new EphemeralDhSize(dhKeySizeSmall, dhKeySizeSmall);
                default:
                    return null;
            }
        }
        catch(IllegalArgumentException ex)
        {
            // Any other text, such as "large", ends here and is rethrown with this message, which
            // fails class load.
            throw new IllegalArgumentException("Argument is not a defined ephemeral DH key size."); 
        }
    }

    /*================== Methods ===========================*/

    /*===================== Main ===========================*/
    static
    {
        // Runs once at class load and assigns every final field. Invalid numeric options become -1
        // codes instead of exceptions.
        String dheLimitKeySize = Security.getProperty(dheKeySizeLimitKey);
        // The limit applies only to the exact string "1024"; "2048" or "1024 " leave it off.
        dheKeySizeLimited = dheLimitKeySize != null && dheLimitKeySize.equals("1024");
        nullTrustIssuerAllowed = isEnabledProperty(allowNullTrustIssuerKey);
        // Side effect: registers DH parameter specs with DhKeyExchange.
        loadDefaultDheParameters();

        // SNI is opt-out, so it is on unless disabled, while truncated HMAC below is opt-in and
        // off unless enabled. Both check the legacy key first.
        boolean enabled = isNotDisabledPropertyWithFallback
            (
            serverSniKey,
            serverSniLegacyKey
            );
        serverSniEnabled = enabled;

        enabled = isEnabledPropertyWithFallback
            (
            serverTruncatedHmacKey,
            serverTruncatedHmacLegacyKey
            );
        serverTruncatedHmacEnabled = enabled;

        clientSniEnabled = isNotDisabledPropertyWithFallback
            (
            clientSniKey,
            clientSniLegacyKey
            );
        clientTruncatedHmacEnabled = isEnabledPropertyWithFallback
            (
            clientTruncatedHmacKey,
            clientTruncatedHmacLegacyKey
            );
        // Stores 0, 1 to 4, or -1; getMaxFragmentLength throws on -1.
        maxFragmentLengthCode = parseMaxFragmentLength();

        minDhKeySizeCode = parseMinDhKeySize();

        layeredSocketUseAvailable = isEnabledProperty(layeredSocketUseAvailableKey);

        permitNoCloseNotify = isEnabledProperty(permitNoCloseNotifyKey);
        maxAppDataBufSize = parseMaxAppDataBufSize();

        clientRequireUpdatedPeer = isEnabledProperty(clientRequireUpdatedPeerKey);
        serverRequireUpdatedPeer = isEnabledProperty(serverRequireUpdatedPeerKey);
        // Secure renegotiation and renegotiation are on unless set to "disabled", whereas the two
        // require-updated-peer flags above are off unless set to "enabled".
        serverSecureRenegotiation = isNotDisabledProperty(serverSecureRenegotiationKey);
        renegotiationEnabled = isNotDisabledProperty(renegotiationKey);

        // Defaults to off. Through getPropertyOrDefault it can also be turned on by a system
        // property, unlike the isEnabledProperty flags above.
        rsaMd5SignatureEnabled = isEnabledValue(getPropertyOrDefault(rsaMd5SignatureKey, "disabled"));

        // The value is upper-cased and split on commas plus surrounding whitespace, with runs of
        // commas collapsing. For example, "RC4, dh keySize < 768" gives [RC4, DH KEYSIZE < 768].
        disabledAlgorithms = new ArrayList(
                java.util.Arrays.asList(getPropertyOrDefault(disabledAlgorithmsKey, "").toUpperCase().split("\\s*(,\\s*)+")));
        // Must follow the assignment above, since it iterates disabledAlgorithms.
        disabledKeySizeConstraints = parseKeySizeConstraints();

        // Runs last; an unrecognised mode name throws IllegalArgumentException here and fails
        // class load.
        ephemeralDhParams = parseEphemeralDhKeySize ();
    }
    /*===================== Main ===========================*/
}
