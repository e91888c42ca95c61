/*
 * Forwards to shared.util.text.helper.StringUtils.invalidParameterWithText and returns the
 * exception it builds from the tag, method, message, text and status; the caller decides whether
 * to throw it.
 */
package common;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createInvalidParameterException(String tag, String method, String message, String text, int status) {
        return shared.util.text.helper.StringUtils.invalidParameterWithText(tag, method, message, text, status);
    }
}
