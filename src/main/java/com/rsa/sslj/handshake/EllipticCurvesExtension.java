/*
 * Holds the supported-groups hello extension in two directions: a constructor fixes curveBytes,
 * the full encoding with type and length header that getData returns, while parse turns a peer's
 * list into supportedCurves through NamedCurve.forId. The two are independent, and supportedCurves
 * stays null until parse runs.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class EllipticCurvesExtension implements HelloExtension {
    // @formatter:off
    private static final byte[] DEFAULT_CURVES = new byte[] { 
            0, 10, 
            0, 32, 0, 30, 0, 23, 0, 13, 0, 14, 0, 24,  
            0, 11, 0, 12, 0, 25, 0, 9, 0, 10, 0, 21, 0, 6, 0, 7, 0, 19, 0, 1, 0, 3 
    };
    private static final byte[] SUITE_B_128_CURVES = new byte[] {
            0, 10, 
            0, 6, 0, 4, 0, 24, 0, 23
    };
    private static final byte[] SUITE_B_192_CURVES = new byte[] {
            0, 10, 
            0, 4, 0, 2, 0, 24
    };
    private static final byte[] SUITE_B_P256_CURVES = new byte[] {
            0, 10, 
            0, 4, 0, 2, 0, 23
    };
    // @formatter:on

    private final byte[] curveBytes;
    private List<NamedCurve> supportedCurves;



    /**
     * ExtensionFactory creates instances for type 10 through this constructor.
     */
    public EllipticCurvesExtension() {
        curveBytes = DEFAULT_CURVES;
    }



    public EllipticCurvesExtension(SuiteBMode suitebMode) {
        // Enforcement other than PREFERRED narrows the list: level 192 picks SUITE_B_192_CURVES
        // and any other level SUITE_B_128_CURVES; PREFERRED or a non-Suite-B mode keeps the
        // default.
        if (SuiteBModes.isSuiteBMode(suitebMode) && suitebMode.getEnforcementLevel() != SuiteBMode.EnforcementLevel.PREFERRED) {
            if (suitebMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_192) {
                this.curveBytes = SUITE_B_192_CURVES;
            } else {
                this.curveBytes = SUITE_B_128_CURVES;
            }
        } else {
            this.curveBytes = DEFAULT_CURVES;
        }
    }



    /**
     * Builds an instance of the elliptic curves extension with the specified
     * supported curves.
     * 
     * @param suppCurves
     *            One or more supported curves; must not be <code>null</code>
     *            or empty.
     */
    public EllipticCurvesExtension(CurveId[] suppCurves) {
        // With three curves, dataLen = 2 + 2*3 = 8 and extLen = 12, giving 0, 10, 0, 8, 0, 6 and
        // then two bytes per curve id; a null element fails at getValue.
        if (suppCurves != null && suppCurves.length != 0) {
            int nCurves = suppCurves.length;
            int dataLen = 2 + 2 * nCurves;
            int extLen = 4 + dataLen;
            if (dataLen > HelloExtension.MAX_LENGTH) {
                throw new IllegalArgumentException("supportedCurves array too big");
            }
            this.curveBytes = new byte[extLen];
            int pos = 0;
            this.curveBytes[pos++] = 0;
            this.curveBytes[pos++] = 10;
            this.curveBytes[pos++] = (byte) (dataLen >> 8);
            this.curveBytes[pos++] = (byte) dataLen;
            // Shift binds more loosely than subtraction, so this is (dataLen - 2) >> 8, the high
            // byte of the inner list length.
            this.curveBytes[pos++] = (byte) (dataLen - 2 >> 8);
            this.curveBytes[pos++] = (byte) (dataLen - 2);
            for (int i = 0; i < nCurves; i++) {
                int curveValue = suppCurves[i].getValue();
                this.curveBytes[pos++] = (byte) (curveValue >> 8);
                this.curveBytes[pos++] = (byte) curveValue;
            }
        } else {
            throw new IllegalArgumentException("suppCurves cannot be null or empty");
        }
    }



    public List<NamedCurve> getSupportedCurves() {
        return supportedCurves;
    }



    @Override
    public void write(ByteBuffer buffer) {
        throw new SslRuntimeException("This should never be called on the server side");
    }



    @Override
    public void parse(byte[] data) {
        // After the two-byte list length each id takes two bytes, so an even length also keeps
        // both reads of a loop pass inside the array; empty or two-byte data yields an empty list.
        if (data.length % 2 != 0) {
            throw new SslErrorException(50);
        }
        // Skips the two-byte list length, then collects the known curves once each
        supportedCurves = new ArrayList<NamedCurve>();
        for (int i = 2; i < data.length;) {
            // Masking with 0xff stops sign extension: bytes 0x00 and 0x17 give 23, which forId
            // maps to P-256.
            int cnVal = ((int) data[i++] & 0xff) << 8;
            cnVal |= (int) data[i++] & 0xff;
            NamedCurve curve = NamedCurve.forId(cnVal);
            // Unknown ids are dropped; forId returns one shared instance per id, so contains
            // catches a repeat and first-seen order is kept.
            if (curve != null && !supportedCurves.contains(curve)) {
                supportedCurves.add(curve);
            }
        }
    }



    public boolean isSupported() {
        return true;
    }



    @Override
    public byte[] getData() {
        return this.curveBytes;
    }



    @Override
    public ExtensionType getType() {
        return ExtensionType.SUPPORTED_GROUPS;
    }



    @Override
    public int getDataLength() {
        // Counts the whole array, header included, the same bytes getData returns.
        return this.curveBytes.length;
    }



    @Override
    public int getTotalLength() {
        throw new SslRuntimeException("This should never be called on the server side");
    }
}
