/*
 * Registers a service as provider properties: "type.algorithm" maps to the implementation class
 * name, and each alias key "Alg.Alias.type.alias" maps to the algorithm.
 */
package com.rsa.sslj.handshake;

public class PlainServiceRegistrar
  implements ServiceRegistrar
{
  @Override
  public void register(com.rsa.jsse.ServiceRegisteringProvider provider, ServiceInfo serviceInfo, FipsProvider fipsProvider)
  {
    provider.put(serviceInfo.type + "." + serviceInfo.algorithm, serviceInfo.implClass.getName());
    for (int i = 0; i < serviceInfo.aliases.length; i++)
      provider.put("Alg.Alias." + serviceInfo.type + "." + serviceInfo.aliases[i], serviceInfo.algorithm);
  }
}
