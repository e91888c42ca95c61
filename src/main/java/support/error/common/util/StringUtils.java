/*
 * Delegates to the shared factory, which logs a warning with the tag, method and message and
 * returns the exception unthrown.
 */
package support.error.common.util;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException buildException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }
}
