package com.rsa.mfasecuridlib.internal;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sorted registry of {@link TlsConfig} entries
 */
public class ServiceRegistry {

    /**
     * tag string
     */
    public static final String tag = "com.rsa.mfasecuridlib.internal.z1";

    /**
     * Service registry Map
     */
    public static final Map<String, TlsConfig> registry = new TreeMap<>();
}
