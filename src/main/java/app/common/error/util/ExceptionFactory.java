/*
 * Hands exception creation straight to shared.util.text.helper.StringUtils.createException and
 * returns what it builds, with tag, method, message and status passed unchanged.
 */
package app.common.error.util;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class ExceptionFactory {

    public static InvalidParameterException create(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }
}
