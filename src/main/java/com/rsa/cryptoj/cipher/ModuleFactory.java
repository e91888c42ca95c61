package com.rsa.cryptoj.cipher;

import com.rsa.crypto.CryptoModule;

/**
 * Makes the module of a device. Only the Java device exists here; the others throw
 * DeviceException so that callers move on to the next device of their list.
 */
public final class ModuleFactory
{
    private ModuleFactory()
    {
    }

    public static CryptoModule createModule(CipherProvider provider, DeviceType deviceType)
    {
        if (deviceType != DeviceType.JAVA) {
            throw new DeviceException("Device not available: " + deviceType);
        }
        return new CryptoModule(provider.getJceProvider(), deviceType.toString());
    }
}
