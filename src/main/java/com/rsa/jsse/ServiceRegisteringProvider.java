/*
 * Abstract Provider subclass whose package-private addService lets code in this package register
 * services.
 */
package com.rsa.jsse;

import java.security.Provider;

public abstract class ServiceRegisteringProvider extends Provider {
    protected ServiceRegisteringProvider(String name,
            double version, String info) {
        super(name, version, info);
    }

    abstract void addService(Provider.Service service);
}
