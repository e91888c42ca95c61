package com.rsa.cryptoj.cipher;

/**
 * The devices a module can run on. Only the Java device has modules here; NONE ends a device list.
 */
public enum DeviceType
{
    JAVA("Java"),
    NATIVE("Native"),
    NONE("None");

    public static final DeviceType DEFAULT = JAVA;

    private final String deviceName;

    DeviceType(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public static DeviceType[] parseAll(String[] names) throws TransformationException
    {
        DeviceType[] types = new DeviceType[names.length];
        for (int i = 0; i < names.length; i++) {
            for (DeviceType type : values()) {
                if (type.deviceName.equalsIgnoreCase(names[i])) {
                    types[i] = type;
                }
            }
            if (types[i] == null) {
                throw new TransformationException("Unknown device: " + names[i]);
            }
        }
        return types;
    }

    @Override
    public String toString()
    {
        return deviceName;
    }
}
