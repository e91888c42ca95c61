/*
 * Stand-in for the Crypto-J FIPS 140 context (outside toolkit, not available): a value holding the
 * mode and role; no FIPS 140 module stands behind it.
 * (Temporary copy in branch i14: the full version belongs to issue 4's stand-ins.)
 */
package com.rsa.jsafe.crypto;

public final class FIPS140Context {
    private final int mode;
    private final int role;

    public FIPS140Context(int mode) {
        this(mode, 1);
    }

    private FIPS140Context(int mode, int role) {
        this.mode = mode;
        this.role = role;
    }

    public FIPS140Context setMode(int mode) throws JSAFE_InvalidUseException {
        return new FIPS140Context(mode, role);
    }

    public FIPS140Context setRole(int role) throws JSAFE_InvalidUseException {
        return new FIPS140Context(mode, role);
    }

    public int getModeValue() {
        return mode;
    }

    public int getRoleValue() {
        return role;
    }

    public boolean isInFIPS140Mode() {
        return false;
    }
}
