package com.rsa.mfasecuridlib.internal;

/**
 * Produces token codes from a seed and a clock value. Both must be set first. Algorithm 0 selects
 * the legacy computation and 1 the AES one.
 */
public class OtpGenerator extends OtpBase {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.v9";

    public boolean seedSet = false;

    public boolean timeSet = false;

    /** Set the clock and algorithm to defaults */
    public OtpGenerator() {
        setAlgorithm(0);
        setTimeDerivedSeeds(false);
        setMode(0);
        // Both flags start false, so computeCode throws until setSeed and setTime have each been
        // called.
        seedSet = false;
        timeSet = false;
    }

    public void setTime(IsoTime timeSync) {
        timeSet = false;
        if (timeSync == null) {
            SecurIdHelper.logWarn(OtpBase.TAG, "setTime", "data is null");
            throw new IllegalArgumentException("a valid ISOTime instance is required");
        }
        appSeeds = timeSync.clone();
        timeSet = true;
    }

    /**
     * Accepts 8 to 16 bytes (64 to 128 bits). A null or out-of-range seed throws. The bytes are
     * copied, so the caller may reuse or wipe its array.
     */
    public void setSeed(byte[] seed) {
        seedSet = false;
        if (seed == null) {
            SecurIdHelper.logWarn(OtpBase.TAG, "setSeed", "data is null");
            throw new IllegalArgumentException();
        }
        int seedLen = seed.length * 8;
        if (seedLen < 64 || 128 < seedLen) {
            throw new IllegalArgumentException();
        }
        seedLength = seedLen;
        this.seed = new byte[seed.length];
        System.arraycopy(seed, 0, this.seed, 0, seed.length);
        lastStep1 = -1; // seed changed, so we have to re-calc
        seedSet = true;
    }

    /**
     * Shifts the stored time by stepOffset whole intervals plus one second. With interval 60,
     * offset 1 moves it 61 seconds and offset 0 moves it 1 second.
     */
    public String computeCode(int stepOffset) {
        if (!seedSet) {
            SecurIdHelper.logWarn(TAG, "compute", "seed not set");
            throw new IllegalArgumentException();
        }
        if (!timeSet) {
            SecurIdHelper.logWarn(TAG, "compute", "time not set");
            throw new IllegalArgumentException();
        }
        IsoTime t = appSeeds.clone();
        int duration = stepOffset * interval + 1;

        int year = t.year;
        // Days from 1970-01-01 to January 1 of the year. Leap years are counted from 1968, minus
        // one when this year is itself leap, since its Feb 29 is still ahead. For 1973 that is 1 +
        // 1095 = 1096, and for 1972 it is 0 + 730 = 730. Only year % 4 is tested.
        long leapDays = (year - 1968) / 4;
        long numYears = year - 1970;
        boolean leapYear = (year % 4 == 0);
        t.timeMillis = leapDays - (leapYear ? 1 : 0) + 365 * numYears;

        // noinspection fallthrough
        switch(t.month) {
            // Month is 0-based. Falling through adds the lengths of all earlier months, so March
            // (2) adds 31 + 28 + leap day.
            case 11: t.timeMillis += 30;
            case 10: t.timeMillis += 31;
            case 9: t.timeMillis += 30;
            case 8: t.timeMillis += 31;
            case 7: t.timeMillis += 31;
            case 6: t.timeMillis += 30;
            case 5: t.timeMillis += 31;
            case 4: t.timeMillis += 30;
            case 3: t.timeMillis += 31;
            case 2: t.timeMillis += 28;
                t.timeMillis+=leapYear?1:0;
            case 1: t.timeMillis += 31;
            case 0: default: break;
        }
        // Day is 1-based. The day count is then scaled through hours, minutes and seconds to
        // milliseconds.
        t.timeMillis += t.day - 1;
        t.timeMillis *= 24;
        t.timeMillis += t.hour;
        t.timeMillis *= 60;
        t.timeMillis += t.minute;
        t.timeMillis *= 60;
        t.timeMillis += t.second;
        t.timeMillis *= 1000;
        t.timeMillis += t.millisecond;
        t.timeMillis += duration * 1000; // step it forward by interval seconds

        t.computeFields();
        switch(algorithm) {
            case 0:
                return computeLegacy(t);
            case 1:
                return computeAes(t);
            default:
                // An unknown algorithm gives an empty code rather than an error.
                return "";
        }
    }

    private String computeAes(IsoTime t) {
        // Start of the period of four intervals holding the timestamp; the
        // window is the number of intervals since that start.
        IsoTime epochStart = t.clone();
        final int rolloverInterval = 4 * interval;
        epochStart.alignToInterval(rolloverInterval);

        // Going by the comment above, window runs 0 to 3. With interval 60, 10:02:30 against
        // 10:00:00 gives 150 / 60 = 2.
        int window = (t.getEpochSeconds() - epochStart.getEpochSeconds()) / interval;

        byte[] result = new byte[4];
        // Without time-derived keys, the seed itself is the final key.
        key = seed;
        if (timeDerivedSeeds && algorithm != 0) {
            timeBlock = epochStart.toBcdBytes(8);

            // Chain of cached keys: each one is the previous key encrypting a
            // block built from more leading time bytes. A key is only rebuilt
            // when its time field changes, which invalidates the keys after it.
        int year2 = epochStart.get(1);
        if (year2 != lastStep1) {
            // Each level adds one more leading time byte (2, 3, 4, then 5). Bytes 8 to 11 hold
            // serialBytes, and the rest are fixed fill.
            buffer.init(key, 0);
            block1 = new byte[16];
            System.arraycopy(timeBlock, 0, block1, 0, 2);
            HexUtils.fillBytes(block1, 2, 0xAA, 6);
            System.arraycopy(serialBytes, 0, block1, 8, 4);
            HexUtils.fillBytes(block1, 12, 0xBB, 4);
            buffer.encrypt(block1, block1);
            lastStep1 = epochStart.get(1);
            lastStep2 = -1;  // reset block 2 since 1 changed
        }

        int month = epochStart.get(2) + 1;
        if (month != lastStep2) {
            buffer.init(block1, 0);
            block2 = new byte[16];
            System.arraycopy(timeBlock, 0, block2, 0, 3);
            HexUtils.fillBytes(block2, 3, 0xAA, 5);
            System.arraycopy(serialBytes, 0, block2, 8, 4);
            HexUtils.fillBytes(block2, 12, 0xBB, 4);
            buffer.encrypt(block2, block2);
            lastStep2 = epochStart.get(2) + 1;
            lastStep5 = -1;  // reset block 5 since 2 changed
        }

        int day = epochStart.get(5);
        if (day != lastStep5) {
            buffer.init(block2, 0);
            block5 = new byte[16];
            System.arraycopy(timeBlock, 0, block5, 0, 4);
            HexUtils.fillBytes(block5, 4, 0xAA, 4);
            System.arraycopy(serialBytes, 0, block5, 8, 4);
            HexUtils.fillBytes(block5, 12, 0xBB, 4);
            buffer.encrypt(block5, block5);
            lastStep5 = epochStart.get(5);
            lastStep11 = -1;  // reset block 11 since 5 changed
        }

        int minute = epochStart.get(11);
        if (minute != lastStep11) {
            buffer.init(block5, 0);
            block11 = new byte[16];
            System.arraycopy(timeBlock, 0, block11, 0, 5);
            HexUtils.fillBytes(block11, 5, 0xAA, 3);
            System.arraycopy(serialBytes, 0, block11, 8, 4);
            HexUtils.fillBytes(block11, 12, 0xBB, 4);
            buffer.encrypt(block11, block11);
            lastStep11 = epochStart.get(11);
        }
        } else {
            System.arraycopy(key, 0, block11, 0, 16);
        }

        buffer.init(block11, 0);

        // Create the cipher block from the block cipher 11 key.
        byte block[] = new byte[16];
        // Mode 1 puts fill bytes where the time would go, so the block no longer varies with time.
        if (mode != 1) {
            byte timeblock[];
            timeblock = epochStart.toBcdBytes(7);
            System.arraycopy(timeblock, 0, block, 0, 7);
        } else {
            HexUtils.fillBytes(block, 0, 0xAA,  7);
        }
        block[7] = (byte) 0;
        System.arraycopy(serialBytes, 0, block, 8, 4);
        if (mode != 0) {
            System.arraycopy(null, 0, block, 12, 4);
        } else {
            HexUtils.fillBytes(block, 12, 0xBB, 4);
        }
        buffer.encrypt(block, block);

        // Take the four bytes at the window's offset, reduced to eight decimal digits
        long value = 0;
        // The 16-byte block holds four 4-byte slots, so window must stay within 0 to 3. Reducing
        // mod 10^8 after each byte keeps the shift within a long.
        int start = window * 4;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + (block[start + i] & 0xffL);
            value %= 100000000L;
        }

        // Now get the 8 digits of the string.
        byte word[] = new byte[8];
        // The value is already below 10^8, so eight digits hold it exactly, filled from the right.
        for (int i = 7; i >= 0; value /= 10, i--) {
            word[i] = (byte) (value % 10);
            word[i] &= 0xf;
        }

        // Pack the digits two per byte.
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((word[i * 2] << 4) | word[i * 2 + 1]);
        }

        // Convert the token value to a hex string of digits.
        int d=digits;
        // Only eight digits are packed, so digits must be between 1 and 8.
        return HexUtils.bytesToHex(result, 8 - d, d);
    }

    private String computeLegacy(IsoTime t) {
        // Counts 30-second steps since the epoch.
        int block=t.getEpochSeconds()/30;
        block = block
                - 0x100D100
                & 0x00ffffff; // keep the lower 24 bits, so the counter fits in three bytes
        // One 16-digit output holds 16/digits codes, each lasting interval/30 steps. With digits 8
        // and interval 60: (16/8)*60/30 = 4 steps, and sequence is 0 or 1. Interval must be a
        // multiple of 30 and at least 30.
        int blocksPerRotation=16/digits*interval/30;
        int rotationStart = block
                / blocksPerRotation
                * blocksPerRotation; // first counter value of the set that shares one code block
        int sequence=(block - rotationStart)
                / (interval/30); // position of the code inside that set

        byte[] counter = new byte[8];
        byte[] encryptKey = new byte[seed.length];
        System.arraycopy(seed, 0, encryptKey, 0, seed.length);
        for(int i=2; i>=0; i--) { // the three counter bytes, written into both halves
            // The 24-bit counter is written big-endian into bytes 0 to 2 and 4 to 6.
            counter[i+4] = counter[i] = (byte)(rotationStart&0xff);
            rotationStart>>>=8;
        }
        // Bytes 3 and 7 repeat the low counter byte, filling the 8-byte block.
        counter[3] = counter[2];
        counter[7] = counter[6];
        addDigits(counter, encryptKey);
        // Four rounds of 64 steps. Counter and key shift together, and the counter is folded into
        // the key after each round.
        for(int roundIndex=1; roundIndex<=4; roundIndex++) {
            for(int packetIndex=1; packetIndex<=64; packetIndex++) {
                if(((encryptKey[0]^ counter[0])&0x80)!=0) {
                    byte tempByte=counter[4];
                    counter[4]=(byte)((100-(counter[0]&0xff))&0xff);
                    counter[0]=tempByte;
                } else {
                    int temp=counter[0]&0xff;
                    temp=temp>>>1|(temp&1)<<7; // rotate right by one bit
                    temp--;
                    temp=temp>>>1|(temp&1)<<7; // rotate right by one bit
                    temp--;
                    counter[0]=(byte)(temp^ counter[4]);
                }
                shiftLeft(counter);
                shiftLeft(encryptKey);
            }
            for(int j=0; j<8; j++) {
                encryptKey[j]^= counter[j];
            }
        }
        addDigits(counter, encryptKey);

        // turn nibbles above 9 into decimal digits
        int hashCode=HexUtils.getNibble(encryptKey, 15)%5;
        // The running value stays within 0 to 4. For a nibble of 10 to 15, value - (2h + 2) is
        // between 0 and 13, so the result is always a digit. For 12 with h = 1: (12 - 4) % 10 = 8.
        for(int i=0; i<16; i++) {
            hashCode=(HexUtils.getNibble(encryptKey, i)+hashCode)%5;
            int value=HexUtils.getNibble(counter, i);
            if(value>9) {
                HexUtils.setNibble(counter, i, (value-(hashCode*2+2))%10);
            }
        }

        // Picks this step's code out of the 16 output digits. digits * (sequence + 1) must not
        // exceed 16.
        return HexUtils.bytesToHex(counter, digits*sequence, digits);
    }
}
