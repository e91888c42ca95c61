/*
 * Forwards exception creation to the shared helper, which logs a warning and returns the exception
 * unthrown, and offers two small StringBuilder helpers.
 */
package shared.util.text.helpers;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    /**
     * Appends the four parts in order to the caller's builder and returns nothing, so the caller
     * keeps using sb.
     */
    public static void appendAll(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first).append(second).append(third).append(fourth);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
