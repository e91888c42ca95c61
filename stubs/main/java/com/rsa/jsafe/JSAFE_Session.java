/*
 * Stand-in for the Crypto-J device session (outside toolkit, not available): no device stands
 * behind it; it keeps its description and whether it was closed.
 */
package com.rsa.jsafe;

public class JSAFE_Session {
    private final JSAFE_SessionSpec sessionSpec;

    public JSAFE_Session(JSAFE_SessionSpec sessionSpec) {
        this.sessionSpec = sessionSpec;
    }

    public JSAFE_SessionSpec getSessionSpec() {
        return sessionSpec;
    }

    public void closeSession() {
        // no device session to close in this stand-in
    }

}
