/*
 * A Provider.Service that creates implementations by reflection, passing the stored FipsProvider
 * to a public constructor taking it for FIPS-only services and using the no-argument constructor
 * otherwise. The constructor is looked up when the service is created, so a missing one fails with
 * AssertionError at registration rather than at first use.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.ServiceRegisteringProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

public final class FipsProviderService extends Provider.Service
{
  private static final Class[] CONSTRUCTOR_PARAM_TYPES = { FipsProvider.class };
  private final Object[] constructorArgs;
  private final Class implClass;
  private final Constructor implConstructor;

  public FipsProviderService(ServiceRegisteringProvider provider, ServiceInfo serviceInfo, FipsProvider fipsProvider)
  {
    super(provider, serviceInfo.type, serviceInfo.algorithm, serviceInfo.implClass.getName(), Arrays.asList(serviceInfo.aliases), null);
    this.constructorArgs = new Object[] { fipsProvider };
    this.implClass = serviceInfo.implClass;
    // Services that are not FIPS-only keep this null and fall back to implClass.newInstance().
    this.implConstructor = (serviceInfo.fipsOnly ? lookupConstructor() : null);
  }

  private Constructor lookupConstructor()
  {
    try
    {
      return this.implClass.getConstructor(CONSTRUCTOR_PARAM_TYPES);
    }
    catch (NoSuchMethodException e)
    {
      throw new AssertionError("Implementation error, algorithms must support FIPS140 construction.");
    }
  }

  @Override
  public Object newInstance(Object constructorParameter)
    throws NoSuchAlgorithmException
  {
    try
    {
      // Every instance receives the same constructorArgs, holding the one FipsProvider given at
      // registration.
      return this.implConstructor != null ? this.implConstructor.newInstance(this.constructorArgs) : this.implClass.newInstance();
    }
    catch (SecurityException e)
    {
      throw e;
    }
    catch (InvocationTargetException e)
    {
      throw new SecurityException(e.getTargetException());
    }
    catch (Exception e)
    {
      throw new NoSuchAlgorithmException("Cannot construct " + getClassName() + " for provider: " + getProvider().getName());
    }
  }
}
