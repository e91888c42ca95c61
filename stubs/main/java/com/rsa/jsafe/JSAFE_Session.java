// Stand-in for the crypto toolkit's JSAFE_Session (the toolkit is not on any registry): a session
// on one device, whose module does the work.
package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;

public class JSAFE_Session {

    private final CryptoModule module;

    public JSAFE_Session(CryptoModule module) {
        this.module = module;
    }

    public CryptoModule getModule() {
        return module;
    }
}
