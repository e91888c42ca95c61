package com.rsa.mfasecuridlib.internal;

import java.util.HashMap;

/**
 * Decimal digit characters and their codes; the map is filled on first use.
 */
public class DigitCodes {
    public static final String[] digitNames = HexUtils.HEX_STRINGS;

    public static HashMap codeMap = new HashMap();
}
