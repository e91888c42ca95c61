/*
 * Forwards exception creation to shared.util.text.helper.StringUtils, which logs a warning and
 * returns the exception without throwing it, so the caller must throw it.
 */
package shared.common.util.text;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    /**
     * The returned builder already ends with the separator, ready for the next part.
     */
    public static StringBuilder appendSeparator(String value, String separator) {
        return new StringBuilder(value).append(separator);
    }
}
