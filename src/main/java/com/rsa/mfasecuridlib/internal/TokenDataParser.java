package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.XmlParseException;

import support.error.common.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Utility object used for parsing the token's payload.
 *
 */
public class TokenDataParser {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.i9";
    /**
     * Replaced by the source's encoding in the constructor, so this default only holds until
     * loadXml finishes.
     */
    public String encoding = "UTF-8";
    public EntityQuery xmlSource = null;

    /**
     * Constructs a TokenDataParser object given a token's payload.
     *
     * @param data
     *            The token's payload.
     * @throws InvalidParameterException
     *             If xmlSource is null
     * @throws XmlParseException
     *             If data cannot be parsed
     */
    public TokenDataParser(byte[] data, EntityQuery xmlSource) throws InvalidParameterException, XmlParseException
    {
        // Only xmlSource is checked; data is passed to loadXml as given.
        if (xmlSource == null) {
            throw StringUtils.buildException(TAG, "constructor", "data is null", 2240);
        } else {
            this.xmlSource = xmlSource;
            this.xmlSource.loadXml(data);
            this.encoding = this.xmlSource.readSettings();
        }

    }

    /**
     * Parses the token's algorithm.
     *
     * @return The token's algorithm.
     */
    public int getAlgorithm()
    {
        // Each getter below falls back to the matching "Def" value when the primary one is
        // missing. The serial number and MaxTxCounter have no fallback.
        String alg = this.xmlSource.readSetting("Alg");

        if (SecurIdHelper.isNullOrEmpty(alg)) {
            alg = this.xmlSource.readSetting("DefAlg");
        }

        int algorithm;
        if (!SecurIdHelper.isNullOrEmpty(alg)) {
            // A non-numeric value throws NumberFormatException.
            int algTemp = Integer.parseInt(alg);
            if (algTemp == 0) {
                algorithm = 0;
            } else
            if (algTemp == 1) {
                algorithm = 1;
            } else
            if (algTemp == 4) {
                algorithm = 4;
            } else
            {
                // Any value other than 0, 1 or 4 maps to 9; for example "2" gives 9.
                algorithm = 9;
            }
        } else // "Alg" and "DefAlg" parameters are empty or missing
        {
            algorithm = 9;
        }

        SecurIdHelper.logVerbose(TAG, "getAlgorithm", "algorithm = " + algorithm);
        return algorithm;
    }

    /**
     * @param data - the xml data
     * @param nodeName - the array of tags to search, a node at a time
     * @return the matching nodes
     * @throws InvalidParameterException
     *             If data is null
     */
    public Vector getSdtidMacNodes(String data, String[] nodeName, boolean singleEntry) throws InvalidParameterException
    {
        // Only data is checked; nodeName is handed to query as given.
        if (data == null) {
            throw StringUtils.buildException(TAG, "getSdtidMacNodes", "data is null", 2240);
        } else {
            return this.xmlSource.query(data, nodeName, singleEntry);
        }
    }

    /**
     * Parses the token's birth date.
     *
     * @return long value The token's birth date given in epoch time.
     * @throws XmlParseException
     *             Exception indicating error encountered while parsing XML.
     */
    public long getBirthDate() throws XmlParseException
    {
        long birthDate;
        String birth = this.xmlSource.readSetting("Birth");

        // Falls back when the value is shorter than the 10 characters that yyyy/MM/dd needs.
        if (birth == null || birth.length() < 10) {
            birth = this.xmlSource.readSetting("DefBirth");
        }
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            // Dates are read as midnight GMT, so "1970/01/02" gives 86400000.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            birthDate = dateFormat.parse(birth).getTime();
        } catch (ParseException e) {
            SecurIdHelper.logErrorWithCause(TAG, "ParseException", e);
            // Birth and death parse failures use different codes, 2242 and 2241.
            throw new XmlParseException(2242);
        }

        return birthDate;
    }

    /**
     * Parses the token's death date.
     *
     * @return long The token's death date given in epoch time.
     * @throws XmlParseException
     *             Exception indicating error encountered while parsing XML.
     */
    public long getDeathDate() throws XmlParseException
    {
        long expirationDate;
        String death = this.xmlSource.readSetting("Death");

        if (death == null || death.length() < 10) {
            death = this.xmlSource.readSetting("DefDeath");
        }

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            expirationDate = dateFormat.parse(death).getTime();
            SecurIdHelper.logVerbose(TAG, "getDeathDate", "expirationDate = " + expirationDate);
        } catch (ParseException e) {
            SecurIdHelper.logErrorWithCause(TAG, "ParseException", e);
            throw new XmlParseException(2241);
        }

        return expirationDate;
    }

    /**
     * Parses the token's intrinsic device compliance.
     *
     * @return int The token's device compliance.
     */
    public int getDeviceCompliance()
    {
        String deviceComplianceString = this.xmlSource.readSetting("DeviceCompliance");

        if (deviceComplianceString == null || deviceComplianceString.length() == 0) {
            deviceComplianceString = this.xmlSource.readSetting("DefDeviceCompliance");
        }
        int deviceCompliance;
        if (deviceComplianceString != null && deviceComplianceString.length() > 0) {
            deviceCompliance = Integer.parseInt(deviceComplianceString);
            // Any positive value collapses to 1, zero stays 0, and negatives pass through, so "-3"
            // stays -3.
            if (deviceCompliance > 0) {
                deviceCompliance = 1;
            }
        } else {
            deviceCompliance = 0;
        }
        SecurIdHelper.logVerbose(TAG, "getDeviceCompliance", "deviceCompliance=" + deviceCompliance);

        return deviceCompliance;
    }

    /**
     * Parses the token's form factor.
     *
     * @return int The token's form factor.
     */
    public int getFormFactor()
    {

        String factor = this.xmlSource.readSetting("FormFactor");

        if (SecurIdHelper.isNullOrEmpty(factor)) {
            factor = this.xmlSource.readSetting("DefFormFactor");
        }

        int formFactor;
        // Only a value starting with "2" yields 1. Anything else, including a missing value,
        // yields 2; "20" gives 1 and "1" gives 2.
        if (SecurIdHelper.isNullOrEmpty(factor) || !factor.startsWith("2")) {
            formFactor = 2;
        } else {
            formFactor = 1;
        }

        SecurIdHelper.logVerbose(TAG, "getFormFactor", "formFactor = " + formFactor);
        return formFactor;
    }

    /**
     * Parses the token's interval.
     *
     * @return int The token's interval, or zero. Zero indicates missing or invalid value.
     */
    public int getInterval()
    {
        final int minInterval = 0;
        final int maxInterval = 60 * 60 * 24; // 1 day in seconds
        String seedInterval = this.xmlSource.readSetting("Interval");

        if (SecurIdHelper.isNullOrEmpty(seedInterval)) {
            seedInterval = this.xmlSource.readSetting("DefInterval");
        }

        int interval = 0;
        if (!SecurIdHelper.isNullOrEmpty(seedInterval)) {
            int temp = Integer.parseInt(seedInterval);
            // Accepts 1 to 86400 seconds. Anything else, such as 0 or 86401, leaves 0.
            if (temp > minInterval && temp <= maxInterval) {
                interval = temp;
            }
        }

        SecurIdHelper.logVerbose(TAG, "getInterval", "interval = " + interval);
        return interval;
    }

    /**
     * Parses the token's rollover transaction counter.
     *
     * @return int The token's rollover transaction counter.
     * @throws InvalidParameterException
     *             Exception indicating invalid value passed into interface.
     */
    public int getMaxTxCounter() throws InvalidParameterException
    {
            // No "Def" fallback. Null throws, and an empty string throws NumberFormatException
            // from parseInt.
            String maxTxCounter = this.xmlSource.readSetting("MaxTxCounter");
            if (maxTxCounter == null) {
                throw StringUtils.buildException(TAG, "getMaxTxCounter", "data is null", 2240);
            } else {
                return Integer.parseInt(maxTxCounter);
            }
    }

    /**
     * Parses the token's PRN length.
     *
     * @return int The token's PRN length.
     */
    public int getPrnLength()
    {

        final int defaultPrnLength = 6;
        final int defaultPrnLengthExtended = 8;

        String digits = this.xmlSource.readSetting("Digits");

        if (SecurIdHelper.isNullOrEmpty(digits)) {
            digits = this.xmlSource.readSetting("DefDigits");
        }

        int prnLength = 0;
        if (!SecurIdHelper.isNullOrEmpty(digits)) // digits string is not empty or null
        {
            int temp = Integer.parseInt(digits);
            // Only 6 or 8 are kept. Any other number, such as 7, or a missing value returns 0.
            if (temp == defaultPrnLength || temp == defaultPrnLengthExtended) {
                prnLength = temp;
            }
        }

        SecurIdHelper.logVerbose(TAG, "getPRNLength", "prnLength = " + prnLength);
        return prnLength;
    }

    /**
     * Parses the token's pin mode.
     *
     * @return int The token's pin mode.
     */
    public int getPinMode()
    {

        final int mfaPinModeNone = 30;
        final int mfaPinModeSystemGenerated = 31;
        final int mfaPinModeServerProvided = 32;

        SecurIdHelper.logVerbose(TAG, "getPinMode", "start");

        String pinAdd = this.xmlSource.readSetting("AddPIN");
        if (SecurIdHelper.isNullOrEmpty(pinAdd)) {
            pinAdd = this.xmlSource.readSetting("DefAddPIN");
        }
        String pinType = this.xmlSource.readSetting("PinType");
        if (SecurIdHelper.isNullOrEmpty(pinType)) {
            pinType = this.xmlSource.readSetting("DefPinType");
        }

        int pinMode = mfaPinModeNone;

        // Only null short-circuits here. An empty value gets past this check and becomes -1 below.
        if (pinAdd == null || pinType == null) {
            SecurIdHelper.logVerbose(TAG, "getPinMode", "pinMode = " + pinMode);
            return mfaPinModeNone;
        }

        int pinAddDefaultValue = -1;
        int pinAddValue = pinAdd.length() > 0 ? Integer.parseInt(pinAdd) : pinAddDefaultValue;

        int pinTypeDefaultValue = -1;
        int pinTypeValue = pinType.length() > 0 ? Integer.parseInt(pinType) : pinTypeDefaultValue;

        // PinType 1 gives 32, and unknown types give 30. Types -1 and 0 defer to AddPIN, except
        // that -1 with AddPIN -1 gives 32.
        switch (pinTypeValue) {
        case -1:
            if (pinAddValue == -1) {
                pinMode = mfaPinModeServerProvided;
            } else {
                pinMode = handlePinTypeHexadecimal(pinAddValue, mfaPinModeSystemGenerated, mfaPinModeNone);
            }
            break;
        case 0:
            pinMode = handlePinTypeHexadecimal(pinAddValue, mfaPinModeSystemGenerated, mfaPinModeNone);
            break;

        case 1:
            pinMode = mfaPinModeServerProvided;
            break;
        default:
            pinMode = mfaPinModeNone;
            break;
        }

        SecurIdHelper.logVerbose(TAG, "getPinMode", "pinMode = " + pinMode);
        return pinMode;

    }

    /**
     * Maps the AddPIN value to a pin mode.
     */
    private int handlePinTypeHexadecimal(int pinAddValue, int mfaPinModeSystemGenerated, int mfaPinModeNone)
    {
        int pinMode;
        // AddPIN -1 or 1 gives 33, 0 gives the system-generated mode, and anything else gives
        // none.
        switch (pinAddValue) {
        case -1:
            pinMode = 33;
            break;
        case 0:
            pinMode = mfaPinModeSystemGenerated;
            break;
        case 1:
            pinMode = 33;
            break;
        default:
            pinMode = mfaPinModeNone;
            break;
        }
        return pinMode;
    }

    /**
     * Parses the token's PRN mode.
     *
     * @return int The token's PRN mode.
     */
    public int getPrnMode()
    {

        final int ctAscii = 0;
        final int ctDecimal = 1;
        final int ctHexadecimal = 2;
        final int ctAlphanumeric = 3;
        final int ctUnknownMode = 9;

        String mode = this.xmlSource.readSetting("Mode");

        if (SecurIdHelper.isNullOrEmpty(mode)) {
            mode = this.xmlSource.readSetting("DefMode");
        }

        int prnMode;
        if (SecurIdHelper.isNullOrEmpty(mode)) // if mode string is null or empty
        {
            // A missing mode gives the same result as an explicit "0".
            prnMode = ctAscii;
        } else {
            switch (Integer.parseInt(mode)) {
                case 0:
                    prnMode = ctAscii;
                    break;
                case 1:
                    prnMode = ctDecimal;
                    break;
                case 2:
                    prnMode = ctHexadecimal;
                    break;
                case 3:
                    prnMode = ctAlphanumeric;
                    break;
                default:
                    prnMode = ctUnknownMode;
            }
        }

        SecurIdHelper.logVerbose(TAG, "getPrnMode", "prnMode = " + prnMode);
        return prnMode;

    }

    /**
     * Parses the token's serial number.
     *
     * @return String The token's serial number.
     */
    public String getSerialNumber()
    {
        // Unlike the other getters, there is no "Def" fallback.
        return this.xmlSource.readSetting("SN");
    }

}
