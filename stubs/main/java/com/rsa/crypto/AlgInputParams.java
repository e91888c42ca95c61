// Stand-in for the crypto toolkit's AlgInputParams (the toolkit is not on any registry): named
// inputs ("blinding", "pSpecified", "keyBits", ...) handed to a module operation at init.
package com.rsa.crypto;

import java.util.HashMap;
import java.util.Map;

public class AlgInputParams {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }
}
