/*
 * Registers FIPS-only services as FipsProviderService objects, which hand the FipsProvider to
 * implementation constructors, and passes every other service to a shared PlainServiceRegistrar
 * for string-property registration.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.ServiceRegisteringProvider;

public class FipsAwareServiceRegistrar
  implements ServiceRegistrar
{
  private static final com.rsa.sslj.handshake.PlainServiceRegistrar PLAIN_REGISTRAR = new com.rsa.sslj.handshake.PlainServiceRegistrar();

  @Override
  public void register(ServiceRegisteringProvider provider, ServiceInfo serviceInfo, FipsProvider fipsProvider)
  {
    if (serviceInfo.fipsOnly)
      com.rsa.jsse.ServiceRegistrar.addService(provider, new FipsProviderService(provider, serviceInfo, fipsProvider));
    else
      PLAIN_REGISTRAR.register(provider, serviceInfo, fipsProvider);
  }
}
