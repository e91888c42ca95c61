/*
 * Builds a JsseProvider from a FipsProvider chosen either by defaults or by an explicit FIPS 140
 * mode, role and Suite B mode, and keeps the mode and role it was built for. The Suite B mode and
 * the JCE provider are read back from the superclass's fipsProvider instead of being stored here.
 */
package com.rsa.jsse;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.sslj.handshake.FipsProvider;

/**
 * The JSSE provider behind a legacy SSL-J context, for one FIPS 140 mode, role and Suite B mode.
 */
public class CoreContext extends JsseProvider
{
    private final FIPS140Mode fipsMode;
    private final FIPS140Role fipsRole;

    public CoreContext()
    {
        super(FipsProvider.createDefault());
        this.fipsMode = FipsProvider.getDefaultMode();
        this.fipsRole = FipsProvider.getDefaultRole();
    }

    public CoreContext(FIPS140Mode fipsMode, FIPS140Role fipsRole, SuiteBMode suiteBMode)
    {
        super(FipsProvider.createForModeRoleSuiteB(fipsMode, fipsRole, suiteBMode));
        this.fipsMode = fipsMode;
        this.fipsRole = fipsRole;
    }

    public SuiteBMode getSuiteBMode()
    {
        return fipsProvider.suiteBMode;
    }

    public FIPS140Mode getFipsMode()
    {
        return fipsMode;
    }

    public FIPS140Role getFipsRole()
    {
        return fipsRole;
    }

    public JsafeJCE getProvider()
    {
        return fipsProvider.jce;
    }
}
