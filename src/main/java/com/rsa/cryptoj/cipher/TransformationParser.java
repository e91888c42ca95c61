package com.rsa.cryptoj.cipher;

/**
 * Splits a transformation ("HMAC/SHA1") or a device list ("Native,Java" or "Native/Java") into
 * its names.
 */
public final class TransformationParser
{
    private TransformationParser()
    {
    }

    public static String[] parse(String transformation)
    {
        String[] names = transformation.trim().split("\\s*[/,]\\s*");
        return names.length == 1 && names[0].isEmpty() ? new String[0] : names;
    }
}
