package base.common.util.text;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    /** The byte appended as the character of its unsigned value. */
    public static String appendByte(String value, byte b) {
        return value + (char) (b & 0xff);
    }
}
