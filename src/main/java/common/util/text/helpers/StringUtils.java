/*
 * Forwards exception creation to invalidParameterWithText in shared.util.text.helper.StringUtils.
 * It also offers a StringBuilder factory seeded with a start string.
 */
package common.util.text.helpers;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and string building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, String text, int status) {
        return shared.util.text.helper.StringUtils.invalidParameterWithText(tag, method, message, text, status);
    }

    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }
}
