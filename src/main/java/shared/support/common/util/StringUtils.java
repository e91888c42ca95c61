/*
 * Forwards to shared.util.text.helper.StringUtils.createException, which logs the tag, method and
 * message as a warning and returns the exception for the caller to throw.
 */
package shared.support.common.util;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException logAndCreateException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }
}
