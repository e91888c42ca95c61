/*
 * Holds an immutable major, minor and patch triple and renders it as dotted text.
 */
package com.rsa.mfasecuridlib.model;

/**
 * This holds version details of the SecurID library.
 *
 */
public final class Version {

    public final int major;
    public final int minor;
    public final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        // The leading empty string makes this string concatenation, so Version(2, 5, 1) prints
        // "2.5.1" instead of adding the numbers.
        return "" + major + "."
                        + minor + "."
                        + patch;
    }
}
