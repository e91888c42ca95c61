/*
 * Registry of SSL/TLS protocol versions, looked up by wire code or by name, plus the lists of
 * versions each FIPS 140 and Suite B policy permits. filterProtocols turns a caller's
 * enabled-protocol names into a checked, de-duplicated list limited by that policy. The
 * constructor registers each constant in the lookup maps, so those maps must be declared above the
 * constants. The policy lists are built in the static block at the end, after all constants exist.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProtocolVersion implements Comparable {

    /**
     * Keyed by Integer code and by name respectively; only the constructor fills them.
     */
    private static final Map BY_CODE = new HashMap();
    private static final Map BY_NAME = new HashMap();
    /**
     * Codes are the wire form major << 8 | minor; for example, 771 = 0x0303 is TLS 1.2.
     */
    public static final ProtocolVersion SSL_V3 = new ProtocolVersion("SSLv3", 768);
    public static final ProtocolVersion TLS_V1 = new ProtocolVersion("TLSv1", 769);
    public static final ProtocolVersion TLS_V1_1 = new ProtocolVersion("TLSv1.1", 770);
    public static final ProtocolVersion TLS_V1_2 = new ProtocolVersion("TLSv1.2", 771);
    private static final List ALL_VERSIONS;
    private static final List DEFAULT_TLS_VERSIONS;
    private static final List FIPS_VERSIONS;
    private static final List SUITE_B_VERSIONS;
    private static final List STRICT_SUITE_B_VERSIONS;
    private static final List STRICT_SUITE_B_VERSIONS_COPY;
    private final String name;
    public final int code;

    private ProtocolVersion(String name, int code) {
        this.name = name;
        this.code = code;
        BY_CODE.put(new Integer(code), this);
        BY_NAME.put(name, this);
    }

    public static ProtocolVersion fromCode(int code) {
        return (ProtocolVersion) BY_CODE.get(new Integer(code));
    }

    public static ProtocolVersion fromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Enable protocol cannot be null.");
        } else {
            // Returns null for an unknown name or one with different case.
            return (ProtocolVersion) BY_NAME.get(name);
        }
    }

    public static List getAllowedVersions(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        boolean suiteB = SuiteBModes.isSuiteBMode(suiteBMode);
        // Neither mode gives all four versions. Strict Suite B gives TLS 1.2 only. FIPS, or
        // non-strict Suite B, gives TLS 1.0 to 1.2.
        if (!FIPS140Mode.isFIPSMode(fipsMode) && !suiteB) {
            return ALL_VERSIONS;
        } else {
            return suiteB ? (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_SUITE_B_VERSIONS : FIPS_VERSIONS) : FIPS_VERSIONS;
        }
    }

    private static List unmodifiableList(ProtocolVersion[] versions) {
        List list = Arrays.asList(versions);
        return Collections.unmodifiableList(list);
    }

    public static List filterProtocols(String[] protocols, FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        if (protocols == null) {
            throw new IllegalArgumentException("Array of enabled protocols is null.");
        } else if (protocols.length == 0) {
            throw new IllegalArgumentException("Array of enabled protocols is empty.");
        } else {
            List result = new ArrayList(protocols.length);
            List allowed = getAllowedVersions(fipsMode, suiteBMode);

            // Example: {"TLSv1", "SSLv2", "TLSv1.2", "TLSv1"} outside FIPS skips SSLv2 and the
            // duplicate, giving [TLSv1, TLSv1.2] in caller order; strict Suite B then narrows this
            // to [TLSv1.2]. A null entry makes fromName throw.
            for (int i = 0; i < protocols.length; ++i) {
                ProtocolVersion version = fromName(protocols[i]);
                if (version == null) {
                    // SSLv2 is silently ignored outside FIPS mode
                    if (protocols[i].equals("SSLv2") && !FIPS140Mode.isFIPSMode(fipsMode)) {
                        continue;
                    }

                    throw new IllegalArgumentException("Unsupported protocol " + protocols[i]);
                }

                if (!result.contains(version)) {
                    result.add(version);
                }
            }

            // Policy filtering runs after the name checks, so a known but disallowed name is
            // dropped silently rather than rejected.
            result.retainAll(allowed);
            if (result.isEmpty()) {
                throw new IllegalArgumentException("No protocols enabled after filtering based on FIPS 140 and SuiteB mode and removing unsupported protocols");
            } else if (SuiteBModes.isSuiteBMode(suiteBMode) && !result.contains(ProtocolVersion.TLS_V1_2)) {
                throw new IllegalArgumentException("TLSv1.2 has to be enabled for all Suite B modes");
            } else {
                return result;
            }
        }
    }

    public static List getAllowedTlsVersions(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        boolean suiteB = SuiteBModes.isSuiteBMode(suiteBMode);
        if (!FIPS140Mode.isFIPSMode(fipsMode) && !suiteB) {
            // Same as getAllowedVersions, except that the default list leaves out SSLv3.
            return DEFAULT_TLS_VERSIONS;
        } else {
            return suiteB ? (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? STRICT_SUITE_B_VERSIONS_COPY : SUITE_B_VERSIONS) : SUITE_B_VERSIONS;
        }
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public int compareTo(Object other) {
        // Orders by code; the codes are small, so the subtraction cannot overflow. A
        // non-ProtocolVersion argument causes a ClassCastException.
        return this.code - ((ProtocolVersion) other).code;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else {
            Class otherClass = other.getClass();
            // Requires an exact class match and compares codes; hashCode returns the same code, so
            // equal versions hash equally.
            if (ProtocolVersion.class != otherClass) {
                return false;
            } else {
                ProtocolVersion that = (ProtocolVersion) other;
                return this.code == that.code;
            }
        }
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.name;
    }

    static {
        ALL_VERSIONS = unmodifiableList(new ProtocolVersion[]{SSL_V3, TLS_V1, TLS_V1_1, TLS_V1_2});
        DEFAULT_TLS_VERSIONS = unmodifiableList(new ProtocolVersion[]{TLS_V1, TLS_V1_1, TLS_V1_2});
        FIPS_VERSIONS = unmodifiableList(new ProtocolVersion[]{TLS_V1, TLS_V1_1, TLS_V1_2});
        // Both aliases point at already-built unmodifiable lists, so callers of either getter
        // share read-only views.
        SUITE_B_VERSIONS = FIPS_VERSIONS;
        STRICT_SUITE_B_VERSIONS = unmodifiableList(new ProtocolVersion[]{TLS_V1_2});
        STRICT_SUITE_B_VERSIONS_COPY = STRICT_SUITE_B_VERSIONS;
    }
}
