/*
 * Fixed two-byte named-curve identifiers. Each value matches an id registered in NamedCurve, so
 * NamedCurve.forId resolves every one of them, and the EllipticCurvesExtension constructor that
 * takes an array writes getValue as two big-endian bytes.
 */
package com.rsa.sslj.handshake;

/**
 * Identifiers of the named elliptic curves.
 */
public final class CurveId {

    // @formatter:off
    public static final CurveId CURVE_P521 = new CurveId(25);
    public static final CurveId CURVE_K571 = new CurveId(13);
    public static final CurveId CURVE_B571 = new CurveId(14);
    public static final CurveId CURVE_P384 = new CurveId(24);
    public static final CurveId CURVE_K409 = new CurveId(11);
    public static final CurveId CURVE_B409 = new CurveId(12);
    public static final CurveId CURVE_P256 = new CurveId(23);
    public static final CurveId CURVE_K283 = new CurveId(9);
    public static final CurveId CURVE_B283 = new CurveId(10);
    public static final CurveId CURVE_P224 = new CurveId(21);
    public static final CurveId CURVE_K233 = new CurveId(6);
    public static final CurveId CURVE_B233 = new CurveId(7);
    public static final CurveId CURVE_P192 = new CurveId(19);
    public static final CurveId CURVE_K163 = new CurveId(1);
    public static final CurveId CURVE_B163 = new CurveId(3);
    // @formatter:on

	private final int id;

	/**
	 * Private, so the listed constants are the only instances and an id never changes after
	 * construction.
	 */
	private CurveId(int id) {
		this.id = id;
	}

	/**
	 * Every constant here is below 256, so the high byte EllipticCurvesExtension writes for it is
	 * 0.
	 */
	public int getValue() {
	    return this.id;
	}

}
