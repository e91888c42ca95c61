/*
 * Gives code outside the package a public route to a provider's package-private addService.
 */
package com.rsa.jsse;

import java.security.Provider;

public class ServiceRegistrar {
    public static void addService(ServiceRegisteringProvider provider,
            Provider.Service service) {
        provider.addService(service);
    }
}
