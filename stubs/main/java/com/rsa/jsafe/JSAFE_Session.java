// Stand-in for the crypto toolkit's JSAFE_Session (the toolkit is not on any registry): a session
// on one device, described by its spec, whose module does the work.
package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;

public class JSAFE_Session {

    private final JSAFE_SessionSpec sessionSpec;

    private final CryptoModule module;

    public JSAFE_Session(JSAFE_SessionSpec sessionSpec, CryptoModule module) {
        this.sessionSpec = sessionSpec;
        this.module = module;
    }

    public JSAFE_SessionSpec getSessionSpec() {
        return sessionSpec;
    }

    public CryptoModule getModule() {
        return module;
    }

    public void closeSession() {
        // no device session to close in this stand-in
    }
}
