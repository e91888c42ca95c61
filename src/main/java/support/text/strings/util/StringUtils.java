/*
 * Two exception factories that differ only in logging: the one taking text also logs it as a
 * verbose detail before the warning. Neither throws; both return the exception.
 */
package support.text.strings.util;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException invalidParameter(String tag, String method, String message, String text, int status) {
        return shared.util.text.helper.StringUtils.invalidParameterWithText(tag, method, message, text, status);
    }

    public static InvalidParameterException invalidParameterWithoutDetail(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    /**
     * Plain concatenation, so a null prefix or value appears as the text "null".
     */
    public static String prepend(String prefix, String value) {
        return prefix + value;
    }

    public static StringBuilder newBuffer(String start) {
        return new StringBuilder(start);
    }
}
