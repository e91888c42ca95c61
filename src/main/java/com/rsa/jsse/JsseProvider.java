/*
 * Registers seven JSSE services after passing the FipsProvider's tag, the version number and a
 * description to the superclass: two SSLContext, two KeyManagerFactory and three
 * TrustManagerFactory entries, each with its aliases. Each entry is handed to the default
 * ServiceRegistrar together with this provider and its FipsProvider, so every service is bound to
 * the same FIPS configuration.
 */
package com.rsa.jsse;

import com.rsa.jsse.engine.util.VersionInfo;
import com.rsa.sslj.handshake.BaseSSLContext2;
import com.rsa.sslj.handshake.DefaultContext;
import com.rsa.sslj.handshake.DefaultTrustManagers;
import com.rsa.sslj.handshake.FipsProvider;
import com.rsa.sslj.handshake.PskKeyManagerFactory;
import com.rsa.sslj.handshake.RsaKeyManagerFactory;
import com.rsa.sslj.handshake.ServiceInfo;
import com.rsa.sslj.handshake.ServiceRegistrar;
import com.rsa.sslj.handshake.StrictSuiteBTrustManagers;
import com.rsa.sslj.handshake.SuiteBTrustManagers;

import java.security.Provider;

/**
 * The JSSE provider: SSLContext "TLS" (and "Default"), the X.509 and PSK key manager factories
 * and the PKIX (plain, Suite B, strict Suite B) trust manager factories. Every service is built
 * with this provider's FipsProvider.
 */
public class JsseProvider extends ServiceRegisteringProvider
{
    /**
     * Shared empty alias list for the services that have no other names.
     */
    private static final String[] NONE = new String[0];

    public final FipsProvider fipsProvider;

    public JsseProvider()
    {
        this(FipsProvider.createDefault());
    }

    protected JsseProvider(FipsProvider fipsProvider)
    {
        super(fipsProvider.providerTag, VersionInfo.getVersionNumber(), "JSSE provider " + VersionInfo.getVersion());
        // Assigned before registration, so the registrar receives a provider whose fipsProvider is
        // already set.
        this.fipsProvider = fipsProvider;
        ServiceInfo[] services = {
            new ServiceInfo("SSLContext", "TLS", BaseSSLContext2.class,
                    new String[] { "SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" }, true),
            new ServiceInfo("SSLContext", "Default", DefaultContext.class, NONE, true),
            new ServiceInfo("KeyManagerFactory", "X509", RsaKeyManagerFactory.class,
                    new String[] { "SunX509", "NewSunX509", "PKIX" }, true),
            new ServiceInfo("KeyManagerFactory", "PSK", PskKeyManagerFactory.class, NONE, true),
            new ServiceInfo("TrustManagerFactory", "PKIX", DefaultTrustManagers.class,
                    new String[] { "X509", "SunX509" }, true),
            new ServiceInfo("TrustManagerFactory", "PKIX-SuiteB", SuiteBTrustManagers.class, NONE, true),
            new ServiceInfo("TrustManagerFactory", "PKIX-SuiteBTLS", StrictSuiteBTrustManagers.class, NONE, true),
        };
        for (int i = 0; i < services.length; i++)
            ServiceRegistrar.DEFAULT_REGISTRAR.register(this, services[i], fipsProvider);
    }

    /**
     * Package-private route to the protected Provider.putService, so code in this package can add
     * a service to this provider.
     */
    @Override
    void addService(Provider.Service service)
    {
        putService(service);
    }
}
