/*
 * Strategy for adding a ServiceInfo's service to a provider.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.ServiceRegisteringProvider;

public abstract interface ServiceRegistrar
{
  /**
   * Chosen once at interface initialization: the plain registrar only when CryptoPolicy reports
   * neither isJava15Plus nor isAndroid, otherwise the FIPS-aware one.
   */
  public static final ServiceRegistrar DEFAULT_REGISTRAR = (!com.rsa.jsse.engine.util.CryptoPolicy.isJava15Plus()) && (!com.rsa.jsse.engine.util.CryptoPolicy.isAndroid()) ? new PlainServiceRegistrar() : new FipsAwareServiceRegistrar();

  public abstract void register(ServiceRegisteringProvider provider, ServiceInfo serviceInfo, FipsProvider fipsProvider);
}
