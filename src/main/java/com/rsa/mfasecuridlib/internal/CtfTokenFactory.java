/*
 * Picks a CTF format version from a string's length and content, then builds the matching token
 * builder. detectCtfVersion either returns 2 or 3 or throws InvalidCtfFormatException.
 * createTokenBuilder passes its four arguments unchanged to TokenBuilder2 for versions 1 and 2 and
 * to TokenBuilder3 for version 3.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

public class CtfTokenFactory {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.r8";

    public static int detectCtfVersion(String ctfString) throws InvalidCtfFormatException {
        // ctfString must not be null, since length() is called on it straight away.
        SecurIdHelper.logVerboseWithDetails(TAG, "detectCtfVersion", "detect Ctf Version", "length = " + ctfString.length());
        int length = ctfString.length();
        int version = 3;
        // An 81-character string is version 2 when it starts with '2'; longer strings are decoded
        // and must start with the version byte 3.
        if (81 == length) {
            if (ctfString.getBytes()[0] == 50) {
                version = 2;
            } else {
                version = 0;
            }
        } else if (81 < ctfString.length()) {
            byte[] decoded = Base64Codec.decodeBase64(CtfCryptoHelper.urlDecode(ctfString));
            // A null or empty result throws code 2150 before the first byte is checked.
            if (decoded == null || decoded.length == 0) {
                throw new InvalidCtfFormatException(2150);
            }
            if (3 != decoded[0]) {
                version = 0;
            }
        } else {
            // Any string shorter than 81 characters is rejected; for example, an 80-character
            // string gives version 0 and code 2151.
            version = 0;
        }
        if (version == 0) {
            throw new InvalidCtfFormatException(2151);
        }
        SecurIdHelper.logVerbose(TAG, "detectCtfVersion", "version = " + version);
        return version;
    }

    public static TokenBuilder4 createTokenBuilder(String ctfString, DataMarker deviceBinding, CryptoProvider cryptoProvider, Marker ctfTokenInitListener) throws InvalidCtfFormatException, InvalidParameterException {
        TokenBuilder4 tokenBuilder;
        // A string rejected by detectCtfVersion throws here, so no builder is created for it.
        int detectCtfVersion = detectCtfVersion(ctfString);
        String tag = TAG;
        SecurIdHelper.logVerbose(tag, "getCtfTokenBuilder", "version =" + detectCtfVersion);
        if (detectCtfVersion == 1 || detectCtfVersion == 2) {
            tokenBuilder = new TokenBuilder2(ctfString, deviceBinding, cryptoProvider, ctfTokenInitListener);
        } else if (detectCtfVersion != 3) {
            return null;
        } else {
            tokenBuilder = new TokenBuilder3(ctfString, deviceBinding, cryptoProvider, ctfTokenInitListener);
        }
        return tokenBuilder;
    }
}
