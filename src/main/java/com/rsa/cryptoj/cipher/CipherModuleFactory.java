/*
 * Tries the services in list order, making a module for each service's device and asking it for
 * the named asymmetric cipher. A DeviceException or NoSuchAlgorithmException moves on to the next
 * service. The first success stores its module in modules[0] and returns the cipher. An empty
 * list, or one where every service fails, ends in NoSuchAlgorithmException.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;

import java.util.List;

/**
 * Makes a module cipher on the first service whose device has it.
 */
public final class CipherModuleFactory
{
    private CipherModuleFactory()
    {
    }

    /**
     * modules[0] receives the module that made the cipher.
     */
    public static Cipher newAsymmetricCipher(String algName, CipherProvider provider,
        List<CipherService> services, CryptoModule[] modules)
    {
        for (CipherService service : services) {
            try {
                CryptoModule module = ModuleFactory.createModule(provider, service.getDeviceType());
                Cipher cipher = module.newAsymmetricCipher(algName);
                // Written only on success, so modules[0] keeps its previous value when the method
                // throws.
                modules[0] = module;
                return cipher;
            } catch (final DeviceException e) {
                continue;
            } catch (final NoSuchAlgorithmException e) {
                continue;
            }
        }
        throw new NoSuchAlgorithmException("Algorithm not supported on any devices: " + algName);
    }
}
