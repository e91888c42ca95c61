/*
 * Produces one-time codes, transaction signatures and TDP payload decryption for the token exposed
 * by tokenStore. Each path first derives an application key through ApplicationKeyGenerator from
 * the token record bytes, the serial padded to 12 digits and a time, and each purpose uses its own
 * SecurityLevel. It then either signs a list of 16-byte blocks through
 * PinBlockFormatter.generateSidCResult or decrypts with AES. Signing blocks go in a fixed order
 * (PIN blocks, data blocks, optional challenge blocks, time block) and are zeroed after use.
 * generateLongSignature enforces an hourly transaction limit by reading and updating the token's
 * counter and timestamp through tokenStore.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.securidlib.models.ITokenMetadata;

import support.text.strings.util.StringUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class TokenSigner2 implements SecurIdMarker {

    /**
     * Used only as the tag in log and error messages in this class.
     */
    public static final String className = "com.rsa.mfasecuridlib.internal.w9";

    public TokenAccess tokenStore;

    // guards the transaction counters of the token being signed with
    public static final Object lock = new Object();

    /**
     * wipeBuffers copies from this array, so each buffer it wipes must be no longer than 512
     * bytes.
     */
    public static final byte zeros[] = new byte[512];

    /**
     * powersOfTen[n] is 10^n for n from 0 to 9. It serves as the modulus that trims a 32-bit value
     * to n decimal digits, which is why a digit count of 10 or more is rejected.
     */
    public static int[] powersOfTen = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

    public TokenSigner2(TokenAccess tokenStore) {
        this.tokenStore = tokenStore;
    }

    static {
        Arrays.fill(zeros, (byte) 0);
    }


    /**
     * Reads the first four bytes of data as an unsigned big-endian number and keeps its last
     * `digits` decimal digits, left-padded with zeros. Data must hold at least four bytes,
     * although only null and empty data are rejected up front. Example: bytes 00 01 00 00 give
     * 65536, and digits 6 gives "065536".
     */
    public static String getShortSignatureFromLong(byte[] data, int digits) throws com.rsa.mfasecuridlib.exception.InvalidParameterException {
        final String method = "getShortSignatureFromLong";
        if (data == null || digits >= powersOfTen.length) {
            throw StringUtils.invalidParameter(className, method, "data is incorrect", "", 2060);
        } else {
            if (data.length <= 0) {
                throw StringUtils.invalidParameter(className, "getCodeFromQuad", "data is incorrect", "", 2060);
            } else {
                long iData = 0L;

                for (int i = 0; i < 4; ++i) {
                    int thisByte = data[i];
                    // Java bytes are signed, so adding 256 maps -1 back to 255 before the byte is
                    // accumulated.
                    if (thisByte < 0) {
                        thisByte += 256;
                    }

                    iData = iData * 256L + (long) thisByte;
                }

                String codeStr = Long.toString(iData % (long) powersOfTen[digits]);

                for (; codeStr.length() < digits; codeStr = StringUtils.prepend("0", codeStr)) {
                }

                return codeStr;
            }
        }
    }

    public final String getSerialCode() {
        return this.padSerialNumber(this.tokenStore.getMetadata().getSerialNumber());
    }

    /**
     * Computes the code for the interval containing millisSinceEpoch. One signing pass covers a
     * window of four intervals and yields 16 bytes, which convertRawOtpToCodes splits into four
     * codes. The code at this interval's position in the window is returned, or null when the
     * signature is empty. An optional transactionId is copied into the formatter's pinBytes before
     * the PIN blocks are built.
     */
    public String computeOtp(long millisSinceEpoch, byte[] transactionId) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException {

        String output = null;
        Vector packets = new Vector();

        try {
            PinBlockFormatter pinBlockFormatter = new PinBlockFormatter(this.tokenStore.getMetadata().getSerialNumber(), (String) null);
            if (transactionId != null && transactionId.length > 0) {
                int length = transactionId.length;
                System.arraycopy(transactionId, 0, pinBlockFormatter.pinBytes = new byte[length], 0, length);
            }

            packets.addAll(pinBlockFormatter.createPinBlocks());

            long lIntervalAdjust;
            // The divisor equals the window length in minutes for a 60-second interval (4) and a
            // 30-second interval (2). Any other interval also uses 2.
            if (60L == this.tokenStore.getMetadata().getInterval()) {
                lIntervalAdjust = 4L;
            } else {
                lIntervalAdjust = 2L;
            }

            long lIntervalSeconds = this.tokenStore.getMetadata().getInterval();
            long lMillisSinceEpoch = millisSinceEpoch / 1000L;
            long lOneTokenWindow = this.tokenStore.getMetadata().getInterval() * 4L;
            // Worked example with interval 60 and 3,700,000 ms: seconds are 3700, the window is
            // 240, lStartTime is 3600, lToken is 3660 - 3600 = 60, and the index is 60/60 = 1, so
            // the second code is returned.
            long lStartTime = lMillisSinceEpoch / lOneTokenWindow * lOneTokenWindow;
            long lToken = lMillisSinceEpoch / lIntervalSeconds * lIntervalSeconds - lStartTime;
            byte[] signature = null;
            Date dateOtp = new Date(lStartTime * 1000L);
            Calendar calTime = Calendar.getInstance(IsoTime.UTC_ZONE);
            calTime.setTime(dateOtp);
            // Calendar field 12 is Calendar.MINUTE, so the counter is the window's index within
            // the hour times 16. For example, a 60-second token whose window starts at minute 8
            // gets 8/4*16 = 32.
            packets.add(pinBlockFormatter.createTimeBlock(dateOtp, (int) ((long) (calTime.get(12) / (int) lIntervalAdjust) * 16L)));
            BytesProvider encKey = this.tokenStore.getRecord();
            // The key is derived for the window start at SecurityLevel.ZERO, so all four codes of
            // a window come from the same key.
            byte[] appKey = (new ApplicationKeyGenerator(encKey.getBytes(), this.getSerialCode(), TypeFlag.ONE)).deriveApplicationKey(dateOtp, SecurityLevel.ZERO);
            signature = pinBlockFormatter.generateSidCResult(packets, appKey);
            if (signature != null && signature.length > 0) {
                String[] codesSwiss = this.convertRawOtpToCodes(signature);
                output = codesSwiss[(int) (lToken / lIntervalSeconds)];
            }
        } finally {
            // The PIN and time blocks are zeroed even when signing throws.
            this.wipeBuffers(packets);
        }

        return output;
    }

    /**
     * Left-pads with '0' to 12 characters, so "12345" becomes "000000012345". Longer serials are
     * returned unchanged.
     */
    public final String padSerialNumber(String serialNumber) {
        String sn = serialNumber;

        for (; sn.length() < 12; sn = StringUtils.prepend("0", sn)) {
        }

        return sn;
    }

    /**
     * Runs the parser with MAC validation on and this signer attached, then returns the parser's
     * fields as UTF-8 bytes under fixed keys. The transaction data is decrypted by decryptTdpData
     * using the parser's key time. Null or empty bytes are rejected with code 2060, and tdpParser
     * must be a TdpParser because it is cast.
     */
    public HashMap<String, byte[]> getDataFromTdp(byte[] bytes, SyncMarker tdpParser) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.DecryptFailException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException, com.rsa.mfasecuridlib.exception.TransactionSigningException {
        HashMap<String, byte[]> results = new HashMap();

        if (bytes == null || bytes.length == 0) {
            throw StringUtils.invalidParameter(className, "getDataFromTdp", "data is null", "", 2060);
        }

        TdpParser request = (TdpParser) tdpParser;
        request.validateMac = true;
        request.tdp = this;
        request.process();
        String tdpVersion = request.tdpVersion;
        String keytime = request.keyTime;
        String data = request.encryptedTransactionData;
        String serialNumber = request.serialNumber;
        String nonce = request.payloadName;
        String iv = request.initializationVector;

        try {
            results.put("tdpVersion", SecurIdHelper.stringToUtf8Bytes(tdpVersion));
            results.put("tdpKeytime", SecurIdHelper.stringToUtf8Bytes(keytime));
            results.put("tdpSerialNumber", SecurIdHelper.stringToUtf8Bytes(serialNumber));
            results.put("tdpTransactionID", SecurIdHelper.stringToUtf8Bytes(nonce));
            results.put("tdpTransactionData", this.decryptTdpData(data, iv, request.getKeyTime()));
            return results;
        } catch (ParseException e) {
            SecurIdHelper.logErrorWithCause(className, "ParseException", e);
            throw new TransactionSigningException("Error converting TDP Key Time to binary", 2073);
        }
    }

    /**
     * Overwrites every buffer in place with zeros, so each element must be a non-null array.
     */
    public final void wipeBuffers(Vector<byte[]> buffers) {
        for (int i = 0; i < buffers.size(); ++i) {
            byte[] buffer = buffers.elementAt(i);
            System.arraycopy(zeros, 0, buffer, 0, buffer.length);
        }

    }

    /**
     * Signs the parser's packageBuilder text as a full signature at the parser's key time. A null
     * parser throws code 2060, and an unparseable key time throws TransactionSigningException
     * 2073.
     */
    public byte[] generateTdpSignature(String pin, SyncMarker tdpParser) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException, com.rsa.mfasecuridlib.exception.TransactionSigningException {

        if (tdpParser == null) {
            throw StringUtils.invalidParameterWithoutDetail(className, "generateTdpSignature", "data is null", 2060);
        } else {
            try {
                TdpParser request = (TdpParser) tdpParser;
                // TDP signatures use the '耀' floor with no transaction-count offset and sign the
                // UTF-8 bytes of packageBuilder.
                byte[] response = this.computeSignature(true, request.getKeyTime(), '耀', pin, (byte[]) null, 0, 0, SecurIdHelper.stringToUtf8Bytes(request.packageBuilder.toString()));
                return response;
            } catch (ParseException e) {
                SecurIdHelper.logErrorWithCause(className, "ParseException", e);
                throw new TransactionSigningException(2073);
            }
        }
    }

    /**
     * Both strings are Base64, and any null argument throws code 2060. The AES key is derived at
     * SecurityLevel.TWO from the record bytes, the padded serial and keyTime. If derivation
     * returns null, the method returns null without decoding the payload.
     */
    public final byte[] decryptTdpData(String encryptedData, String iv, Date keyTime) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.DecryptFailException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException {

        if (encryptedData != null && iv != null && keyTime != null) {

            byte[] decryptedData = null;
            byte[] deviceBindingData = this.tokenStore.getRecord().getBytes();
            String serialNumber;
            // The serial is padded while holding this object's monitor, the same monitor
            // getPaddedSerial takes.
            synchronized (this) {
                serialNumber = this.padSerialNumber(this.tokenStore.getMetadata().getSerialNumber());
            }

            ApplicationKeyGenerator applicationKeyGenerator = new ApplicationKeyGenerator(deviceBindingData, serialNumber, TypeFlag.ONE);
            // Both the iv and the encrypted data arrive as Base64 strings.
            byte[] ivData = Base64Util.decode(iv);
            byte[] key = applicationKeyGenerator.deriveApplicationKey(keyTime, SecurityLevel.TWO);
            if (key != null) {
                byte[] cryptoData = Base64Util.decode(encryptedData);
                CryptoUtils cryptoUtils = new CryptoUtils();
                decryptedData = cryptoUtils.decryptAes(cryptoData, ivData, key);
            }

            return decryptedData;
        } else {
            throw StringUtils.invalidParameter(className, "decryptTdpData", "data is null", "", 2060);
        }
    }

    /**
     * Derives the SecurityLevel.THREE application key for dateToSign and returns it as the result.
     * Any MfaException is logged and yields null instead of propagating.
     */
    public byte[] computeDateOtp(Date dateToSign) {
        byte[] signedData;
        try {
            BytesProvider encKey = this.tokenStore.getRecord();
            ApplicationKeyGenerator appKey = new ApplicationKeyGenerator(encKey.getBytes(), this.getSerialCode(), TypeFlag.ONE);
            signedData = appKey.deriveApplicationKey(dateToSign, SecurityLevel.THREE);
        } catch (MfaException e) {
            SecurIdHelper.logErrorWithCause(className, "MfaException", e);
            signedData = null;
        }
        return signedData;
    }

    /**
     * Derives the SecurityLevel.ONE key for keyTime and signs signedData with it. key and
     * challenge are passed to signTransaction as nDataType and nOptions, so each must be 0 or 1,
     * and no challenge bytes are sent. With fullSignature false, only the first four bytes of the
     * result are returned.
     */
    public final byte[] computeSignature(boolean fullSignature, Date keyTime, int iterationCount, String pin, byte[] data, int key, int challenge, byte[] signedData) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException {
        String serialNumber = this.getSerialCode();
        BytesProvider encKey = this.tokenStore.getRecord();
        ApplicationKeyGenerator appKey = new ApplicationKeyGenerator(encKey.getBytes(), serialNumber, TypeFlag.ONE);
        byte[] appkeydata = appKey.deriveApplicationKey(keyTime, SecurityLevel.ONE);
        if (fullSignature) {
            return this.signTransaction(appkeydata, keyTime, iterationCount, pin, (byte[]) null, key, challenge, signedData);
        } else {
            byte[] signature = this.signTransaction(appkeydata, keyTime, iterationCount, pin, (byte[]) null, key, challenge, signedData);
            byte[] shortSig = new byte[4];
            System.arraycopy(signature, 0, shortSig, 0, 4);
            return shortSig;
        }
    }

    /**
     * Allows at most getMaxTxCount signatures per clock hour, then signs data with an iteration
     * count of 32768 plus the current transaction count. The counter and timestamp are written
     * only after signing succeeds, so a failed signature does not use up a slot. Null or empty
     * data, or a null PIN, throws code 2060.
     */
    public byte[] generateLongSignature(byte[] data, String pin) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException, com.rsa.mfasecuridlib.exception.TransactionSigningException {

        if (data == null || pin == null || data.length == 0) {
            throw StringUtils.invalidParameterWithoutDetail(className, "generateLongSignature", "data is null", 2060);
        }

        Calendar calendar = Calendar.getInstance();
        Date curDateMillis = calendar.getTime();
        // Times are compared as whole hours since the epoch. A last signature at 10:59 UTC and a
        // current time of 11:00 UTC fall in different hours, so the counter resets even though
        // only one minute passed.
        long currentTimeInHour = curDateMillis.getTime() / 3600000L;
        long lastTransactionTimeInHour = this.tokenStore.getMetadata().getLastTxTime() / 3600000L;
        if (currentTimeInHour == lastTransactionTimeInHour) {
            // Example: with maxTxCount 5 and txCount 5 in the same hour, 6 > 5, so signing is
            // refused with 2074.
            if (this.tokenStore.getMetadata().getTxCount() + 1 > this.tokenStore.getMetadata().getMaxTxCount()) {
                SecurIdHelper.logWarn(className, "checkIterationCount", "iterations is incorrect");
                throw new com.rsa.mfasecuridlib.exception.TransactionSigningException(2074);
            }
        } else {
            // A current hour earlier than the last transaction's hour means the clock moved back,
            // which is refused with 2080. A later hour resets the counter to 0.
            if (currentTimeInHour <= lastTransactionTimeInHour) {
                SecurIdHelper.logWarn(className, "checkIterationCount", "invalid clock time for signature");
                throw new com.rsa.mfasecuridlib.exception.TransactionSigningException("Invalid clock time for signature", 2080);
            }

            this.tokenStore.setCounter(0);
        }

        ITokenMetadata metadata = this.tokenStore.getMetadata();
        Date signingDate = new Date();
        // '耀' is char 0x8000, so the iteration count is txCount + 32768, which meets
        // signTransaction's lower bound. Metadata is read again here, after a possible reset.
        byte[] signature = this.computeSignature(true, signingDate, metadata.getTxCount() + '耀', pin, (byte[]) null, 0, 0, data);
        int nCounter = this.tokenStore.getMetadata().getTxCount() + 1;
        this.tokenStore.setCounter(nCounter);
        this.tokenStore.setTimestamp(signingDate.getTime());
        return signature;
    }

    /**
     * Signs nonce with signingKey through generateSidCResult over PIN blocks, data blocks,
     * optional challenge blocks and the time block, in that order, then zeroes every block. The
     * time block carries iterationCount, which must be at least 32768. An invalid key, time, nonce
     * or count throws InvalidParameterException 2060, with the message listing each failing input.
     */
    public byte[] signTransaction(byte[] signingKey, Date transactionTime, int iterationCount, String pin, byte[] challenge, int nDataType, int nOptions, byte[] nonce) throws com.rsa.mfasecuridlib.exception.CryptoException, com.rsa.mfasecuridlib.exception.InvalidLengthException, com.rsa.mfasecuridlib.exception.InvalidParameterException {

        PinBlockFormatter pinBlockFormatter = new PinBlockFormatter(this.getSerialCode(), pin);
        if (signingKey != null && transactionTime != null && nonce != null && signingKey.length > 0 && nonce.length > 0 && iterationCount >= '耀') {
            byte[] signaturePattern = null;
            byte[] timeBlock = pinBlockFormatter.createTimeBlock(transactionTime, iterationCount);
            Vector pinBlocks = pinBlockFormatter.createPinBlocks();
            if (nonce.length <= 0) {
                throw StringUtils.invalidParameter(PinBlockFormatter.TAG, "createDataBlocks", "data is invalid",
                        "invalid input data for creating data block", 2060);
            }
            Vector dataBlocks = new Vector();
            int dataLength = nonce.length;
            // The data length must fit in 24 bits and stay below 0xFFFFFF. nDataType and nOptions
            // must each be 0 or 1, although each is written as two bytes.
            if (nonce.length <= 0 || dataLength <= 0 || dataLength >= 16777215 || 1 != nDataType && nDataType != 0 || nOptions != 0 && 1 != nOptions) {
                throw StringUtils.invalidParameter(PinBlockFormatter.TAG, "createDataHeaderBlock", "data is invalid",
                        "invalid input data for creating data header block", 2060);
            }
            // Header block: marker, 24-bit data length, data type, options, then the first 8 data bytes
            byte[] headerBlock = new byte[16];
            Arrays.fill(headerBlock, (byte) 0);
            // -51 is the marker byte 0xCD. Bytes 1 to 3 hold the length big-endian, so 30 bytes of
            // data give 00 00 1E.
            headerBlock[0] = -51;
            headerBlock[1] = (byte) (dataLength >> 16);
            headerBlock[2] = (byte) ((dataLength & 0xff00) >> 8);
            headerBlock[3] = (byte) (dataLength & 0xff);
            headerBlock[4] = (byte) ((nDataType & 0xff00) >> 8);
            headerBlock[5] = (byte) (nDataType & 0xff);
            headerBlock[6] = (byte) ((nOptions & 0xff00) >> 8);
            headerBlock[7] = (byte) (nOptions & 0xff);
            // The header carries up to 8 data bytes, and the rest go in zero-padded 16-byte
            // blocks.
            System.arraycopy(nonce, 0, headerBlock, 8, nonce.length > 8 ? 8 : nonce.length);
            dataBlocks.add(headerBlock);
            if (nonce.length > 8) {
                int remaining = nonce.length - 8;
                int offset = 8;
                // Example: 30 bytes put 8 in the header and 22 in two more blocks of 16 and 6
                // bytes, with the second block padded by zeros.
                for (; remaining > 0; remaining -= 16) {
                    byte[] dataBlock = new byte[16];
                    Arrays.fill(dataBlock, (byte) 0);
                    System.arraycopy(nonce, offset, dataBlock, 0, remaining > 16 ? 16 : remaining);
                    dataBlocks.add(dataBlock);
                    offset += 16;
                }
            }
            Vector blocks = new Vector();
            blocks.addAll(pinBlocks);
            blocks.addAll(dataBlocks);
            if (challenge != null && challenge.length > 0) {
                if (challenge.length <= 0) {
                    throw StringUtils.invalidParameter(PinBlockFormatter.TAG, "createChallengeBlocks", "data is invalid",
                            "invalid input data for createChallengeBlocks", 2060);
                }
                // Challenge blocks: marker, bit length, block index and block count, then up to 12 challenge bytes
                Vector challengeBlocks = new Vector();
                // A challenge longer than 12 bytes is split into 12-byte chunks, numbered from 1
                // and carrying the total block count. For example, 30 bytes give 3 blocks whose
                // bit-length bytes are 96, 96 and 48.
                if (challenge.length > 12) {
                    int remaining = challenge.length;
                    int blockCount = challenge.length / 12 + (challenge.length % 12 > 0 ? 1 : 0);
                    int blockIndex = 1;
                    int offset = 0;
                    while (remaining > 0) {
                        byte[] challengeBlock = new byte[16];
                        Arrays.fill(challengeBlock, (byte) 0);
                        challengeBlock[0] = -64;
                        // The bit length of this chunk is at most 96, so it fits in one byte.
                        challengeBlock[1] = (byte) ((remaining > 12 ? 12 : remaining) * 8);
                        challengeBlock[2] = (byte) blockIndex;
                        challengeBlock[3] = (byte) blockCount;
                        System.arraycopy(challenge, offset, challengeBlock, 4, remaining > 12 ? 12 : remaining);
                        offset += 12;
                        remaining -= 12;
                        blockIndex++;
                        challengeBlocks.add(challengeBlock);
                    }
                } else {
                    // A challenge of 12 bytes or fewer uses a single block, with index and count
                    // left at 0.
                    byte[] challengeBlock = new byte[16];
                    Arrays.fill(challengeBlock, (byte) 0);
                    challengeBlock[0] = -64;
                    challengeBlock[1] = (byte) (challenge.length * 8);
                    challengeBlock[2] = 0;
                    challengeBlock[3] = 0;
                    System.arraycopy(challenge, 0, challengeBlock, 4, challenge.length);
                    challengeBlocks.add(challengeBlock);
                }
                blocks.addAll(challengeBlocks);
            }

            // The time block is always added last, after any challenge blocks.
            blocks.add(timeBlock);
            signaturePattern = pinBlockFormatter.generateSidCResult(blocks, signingKey);
            for (int i = 0; i < blocks.size(); i++) {
                byte[] block = (byte[]) blocks.elementAt(i);
                System.arraycopy(PinBlockFormatter.ZERO_BLOCK, 0, block, 0, block.length);
            }
            return signaturePattern;
        } else {
            StringBuffer debugDetails = new StringBuffer();
            if (signingKey == null) {
                debugDetails.append("[null_inKey]");
            } else if (signingKey.length == 0) {
                debugDetails.append("[zeroLength_inKey]");
            }

            if (transactionTime == null) {
                debugDetails.append("[null_inTime]");
            }

            if (nonce == null) {
                debugDetails.append("[null_inData]");
            } else if (nonce.length == 0) {
                debugDetails.append("[zeroLength_inData]");
            }

            if (iterationCount < '耀') {
                debugDetails.append("[inIterationCount=" + iterationCount + "]");
            }

            SecurIdHelper.logWarn(PinBlockFormatter.TAG, "signTransaction", "data is invalid");
            throw new InvalidParameterException(StringUtils.newBuffer("invalid input parameters for signTransaction{").append(debugDetails.toString()).append("}").toString(), 2060);
        }
    }

    /**
     * Splits the 16-byte output into four big-endian unsigned 32-bit values and reduces each to
     * the token's code length, left-padded with zeros. Any other array length throws code 2060.
     * Example: a slice 00 00 30 39 is 12345, and with length 8 it becomes "00012345".
     */
    public final String[] convertRawOtpToCodes(byte[] output) throws com.rsa.mfasecuridlib.exception.InvalidParameterException {
        if (output.length != 16) {
            throw StringUtils.invalidParameter(className, "convertRawOtpToCodes", "data is incorrect",
                    "invalid input array for convertRawOtpToCodes", 2060);
        } else {
            String[] codeStrings = new String[4];
            byte[] sliceBytes = new byte[4];

            for (int i = 0; i < 4; ++i) {
                System.arraycopy(output, i * 4, sliceBytes, 0, 4);
                long iData = 0L;

                for (int j = 0; j < 4; ++j) {
                    iData *= 256L;
                    int thisByte = sliceBytes[j];
                    if (thisByte < 0) {
                        thisByte += 256;
                    }

                    iData += (long) thisByte;
                }

                // The code length from metadata indexes powersOfTen, so it must be between 0 and
                // 9.
                codeStrings[i] = "" + iData % (long) powersOfTen[this.tokenStore.getMetadata().getLength()];

                for (; codeStrings[i].length() < this.tokenStore.getMetadata().getLength(); codeStrings[i] = StringUtils.newBuffer("0").append(codeStrings[i]).toString()) {
                }
            }

            return codeStrings;
        }
    }

    /**
     * Returns the same result as getSerialCode, but synchronized on this signer.
     */
    public synchronized String getPaddedSerial() {
        return this.padSerialNumber(this.tokenStore.getMetadata().getSerialNumber());
    }
}
