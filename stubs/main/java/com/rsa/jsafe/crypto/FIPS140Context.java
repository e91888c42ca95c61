// Stand-in for the crypto toolkit's FIPS140Context (the toolkit is not on any registry): a value
// object holding a FIPS 140 mode and role. Mode 0 is FIPS 140 mode, 1 the non-FIPS mode.
package com.rsa.jsafe.crypto;

public final class FIPS140Context {

    private final int mode;

    private final int role;

    public FIPS140Context(int mode) {
        this(mode, 0);
    }

    private FIPS140Context(int mode, int role) {
        this.mode = mode;
        this.role = role;
    }

    /** Returns a context with the given mode and this role; this one is left as it is. */
    public FIPS140Context setMode(int mode) throws JSAFE_InvalidUseException {
        if (mode < 0) {
            throw new JSAFE_InvalidUseException("Invalid FIPS 140 mode: " + mode);
        }
        return new FIPS140Context(mode, role);
    }

    /** Returns a context with this mode and the given role; this one is left as it is. */
    public FIPS140Context setRole(int role) throws JSAFE_InvalidUseException {
        if (role < 0) {
            throw new JSAFE_InvalidUseException("Invalid FIPS 140 role: " + role);
        }
        return new FIPS140Context(mode, role);
    }

    public int getModeValue() {
        return mode;
    }

    public int getRoleValue() {
        return role;
    }

    public boolean isInFIPS140Mode() {
        return mode == 0;
    }
}
