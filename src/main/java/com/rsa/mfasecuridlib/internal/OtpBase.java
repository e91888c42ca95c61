package com.rsa.mfasecuridlib.internal;

/**
 * State shared by the token code generators: the seed, the clock, the code settings and the
 * cached intermediate keys of the AES computation.
 */
public class OtpBase {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.u9";

    /** Clock value the codes are computed for. */
    public IsoTime appSeeds;

    public byte[] seed;
    public int seedLength;
    public byte[] key;

    /** Number of code digits, 1 to 8. */
    public int digits = 8;
    /** Code interval in seconds. */
    public int interval = 60;
    public int algorithm;
    public int mode;
    public int counter;
    public boolean timeDerivedSeeds;
    public boolean initialized;

    /** Last four digits of the serial number, two BCD digits a byte. */
    public byte[] serialBytes = new byte[4];

    public SecretHolder secret;

    public AesEcbCipher2 buffer = new AesEcbCipher2();
    public byte[] timeBlock;
    public byte[] block1 = new byte[16];
    public byte[] block2 = new byte[16];
    public byte[] block5 = new byte[16];
    public byte[] block11 = new byte[16];
    public int lastStep1 = -1;
    public int lastStep2 = -1;
    public int lastStep5 = -1;
    public int lastStep11 = -1;

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /** Time-derived keys are used by the AES algorithm. */
    public void setTimeDerivedSeeds(boolean timeDerivedSeeds) {
        this.timeDerivedSeeds = timeDerivedSeeds;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLength(int length) {
        this.digits = length;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setSecret(SecretHolder secret) {
        this.secret = secret;
    }

    /**
     * Keeps the last eight digits of the serial number packed as BCD; a shorter serial is padded
     * with leading zeros.
     */
    public void setSerialNumber(String serialNumber) {
        if (serialNumber == null || serialNumber.length() == 0) {
            SecurIdHelper.logWarn(TAG, "setSerialNumber", "data is null");
            throw new IllegalArgumentException();
        }
        serialBytes = HexUtils.hexToBytes(serialNumber, 4, 1, 0);
        // the cached keys depend on the serial number
        lastStep1 = -1;
    }

    /**
     * Adds the digits (nibbles) of data to those of target, each modulo 16, in place.
     */
    public final void addDigits(byte[] data, byte[] target) {
        int nibbles = Math.min(data.length, target.length) * 2;
        for (int i = 0; i < nibbles; i++) {
            HexUtils.setNibble(target, i, (HexUtils.getNibble(target, i) + HexUtils.getNibble(data, i)) & 0xF);
        }
    }

    /**
     * Rotates the whole array left by one bit; the top bit of the first byte enters the last.
     */
    public final void shiftLeft(byte[] data) {
        if (data.length == 0) {
            return;
        }
        int top = (data[0] & 0x80) >>> 7;
        for (int i = 0; i < data.length - 1; i++) {
            data[i] = (byte) ((data[i] << 1) | ((data[i + 1] & 0x80) >>> 7));
        }
        data[data.length - 1] = (byte) ((data[data.length - 1] << 1) | top);
    }
}
