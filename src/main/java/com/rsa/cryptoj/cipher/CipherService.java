package com.rsa.cryptoj.cipher;

/**
 * One registered implementation of a cipher: the device it runs on.
 */
public final class CipherService
{
    private final DeviceType deviceType;

    public CipherService(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType()
    {
        return deviceType;
    }
}
