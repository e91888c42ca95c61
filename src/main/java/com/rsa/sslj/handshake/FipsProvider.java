/*
 * Builds immutable bundles that pair a JsafeJCE provider with the FIPS 140 context, mode and Suite
 * B mode used to create it, plus a provider tag. Every public factory passes its arguments to
 * createInternal. Missing mode or role values come from the global FIPS 140 context through
 * getDefaultMode and getDefaultRole, and a missing Suite B mode becomes NON_SUITEB_MODE. When
 * FipsStatus reports FIPS unavailable, the bundle holds a plain JsafeJCE with a null context and
 * mode. The jsafeAvailable flag is computed at class load and is read by FipsStatus before it asks
 * the library about compliance.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.FipsSupport;
import com.rsa.jsse.SuiteBMode;

import java.security.InvalidParameterException;

public final class FipsProvider
{
    /**
     * Set once at class load by detectCryptoJ. FipsStatus checks it first, so no FIPS query is
     * made when the library class cannot be loaded.
     */
    public static final boolean jsafeAvailable = detectCryptoJ();

    public static final String providerName = "RsaJsse";

    public final JsafeJCE jce;
    public final FIPS140Context fipsContext;
    public final FIPS140Mode fipsMode;
    public final SuiteBMode suiteBMode;

    /**
     * Either providerName alone, or providerName/mode name/role name when completeProviderTag is
     * true. Among the factories, only createDefault asks for the short form.
     */
    public final String providerTag;

    /**
     * Only createInternal calls this, so every instance comes from that one path.
     */
    private FipsProvider(JsafeJCE jce, FIPS140Context fipsContext, FIPS140Mode fipsMode, SuiteBMode suiteBMode, String providerTag)
    {
        this.jce = jce;
        this.fipsContext = fipsContext;
        this.fipsMode = fipsMode;
        this.suiteBMode = suiteBMode;
        this.providerTag = providerTag;
    }

    public static FipsProvider createDefault()
    {
        return createInternal(getDefaultMode(), getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, false);
    }

    public static FipsProvider createForMode(FIPS140Mode fipsMode)
    {
        return createInternal(fipsMode, getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, true);
    }

    public static FipsProvider createForModeAndRole(FIPS140Mode fipsMode, FIPS140Role fipsRole)
    {
        return createInternal(fipsMode, fipsRole, SuiteBMode.NON_SUITEB_MODE, true);
    }

    public static FipsProvider createForModeAndSuiteB(FIPS140Mode fipsMode, SuiteBMode suiteBMode)
    {
        return createInternal(fipsMode, getDefaultRole(), suiteBMode, true);
    }

    public static FipsProvider createForSuiteB(SuiteBMode suiteBMode)
    {
        return createInternal(getDefaultMode(), getDefaultRole(), suiteBMode, true);
    }

    public static FipsProvider createForModeRoleSuiteB(FIPS140Mode fipsMode, FIPS140Role fipsRole, SuiteBMode suiteBMode)
    {
        return createInternal(fipsMode, fipsRole, suiteBMode, true);
    }

    /**
     * The Suite B check runs before the FIPS check, so a null is rejected even when FIPS is off.
     * In the FIPS-off branch the mode and role are never read, and the tag is always the short
     * name. With FIPS on, both must be non-null because getName and getValue are called on them.
     */
    public static FipsProvider createInternal(FIPS140Mode fipsMode, FIPS140Role fipsRole, SuiteBMode suiteBMode, boolean completeProviderTag)
    {
        if (suiteBMode == null)
            throw new InvalidParameterException("SuiteBMode cannot be null");
        if (!FipsStatus.isFipsEnabled()) {
            return new FipsProvider(new JsafeJCE(), null, null, suiteBMode, providerName);
        }

        FIPS140Context fipsContext = createContext(fipsMode, fipsRole);
        JsafeJCE jce = new JsafeJCE(fipsContext);

        String providerTag = completeProviderTag
                ? (providerName + "/" + fipsMode.getName() + "/" + fipsRole.getName())
                : providerName;

        return new FipsProvider(jce, fipsContext, fipsMode, suiteBMode, providerTag);
    }

    /**
     * Starts from the global context and uses the context returned by setMode as the receiver of
     * setRole. A JSAFE_InvalidUseException becomes an AssertionError, on the premise that the mode
     * and role types only carry valid values.
     */
    private static FIPS140Context createContext(FIPS140Mode fipsMode, FIPS140Role fipsRole) {
        FIPS140Context fipsContext = FipsSupport.getFIPS140Context();
        try {
            fipsContext = fipsContext.setMode(fipsMode.getValue());
            return fipsContext.setRole(fipsRole.getValue());
        } catch (JSAFE_InvalidUseException e) {
            throw new AssertionError("Implementation Error: FIPS 140 Mode/Role types must ensure only valid modes and roles are used.");
        }
    }

    /**
     * Without FIPS support this is always the user role. Otherwise the global context's role value
     * is mapped back through FIPS140Role.lookup.
     */
    public static FIPS140Role getDefaultRole()
    {
        if (!FipsStatus.isFipsEnabled()) {
            return FIPS140Role.USER_ROLE;
        }

        return FIPS140Role.lookup(FipsSupport.getFIPS140Context().getRoleValue());
    }

    /**
     * Without FIPS support this reports non-FIPS mode. Otherwise it reads the global context's
     * mode value, and any value other than the plain FIPS 140 one is translated by
     * FIPS140Mode.lookup.
     */
    public static FIPS140Mode getDefaultMode()
    {
        if (!FipsStatus.isFipsEnabled()) {
            return FIPS140Mode.NON_FIPS140_MODE;
        }

        if (FipsSupport.getFIPS140Context().getModeValue() == FipsSupport.FIPS140_MODE_VALUE) {
            // map this context mode to the SSL FIPS 140 mode
            return FIPS140Mode.FIPS140_SSL_MODE;
        } else {
            return FIPS140Mode.lookup(FipsSupport.getFIPS140Context().getModeValue());
        }
    }

    /**
     * Probes by loading the class by name, which also initializes it. A ClassNotFoundException
     * leaves the result false.
     */
    private static boolean detectCryptoJ()
    {
        boolean cryptoJAvailable = false;

        try
        {
            Class.forName("com.rsa.jsafe.CryptoJ");
            cryptoJAvailable = true;
        }
        catch (ClassNotFoundException cnfe)
        {
            // Ignore
        }

        return cryptoJAvailable;
    }
}
