// Stand-in for the crypto toolkit's ProviderLookup (the toolkit is not on any registry): the JCE
// provider behind a cipher's provider and services.
package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cipher.CipherProvider;
import com.rsa.cryptoj.cipher.CipherService;

import java.security.Provider;
import java.util.List;

public final class ProviderLookup {

    private ProviderLookup() {
    }

    public static Provider getProvider(CipherProvider provider, List<CipherService> services) {
        return provider.getJceProvider();
    }
}
