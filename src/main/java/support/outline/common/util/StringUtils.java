/*
 * a forwards to the shared factory, which logs a warning and returns the exception for the caller
 * to throw; b starts a builder seeded with the given text.
 */
package support.outline.common.util;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException a(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    public static StringBuilder b(String start) {
        return new StringBuilder(start);
    }
}
