// Stand-in for the crypto toolkit's legacy-API FIPS140Context (the toolkit is not on any
// registry): the provider a FIPS 140 configuration uses. No FIPS module exists here, so every
// context uses the default provider.
package com.rsa.jsafe;

import com.rsa.cryptoj.cipher.CipherProvider;
import com.rsa.cryptoj.cipher.ModuleRegistry;

public final class FIPS140Context {

    public CipherProvider getProvider() {
        return ModuleRegistry.getDefaultProvider();
    }
}
