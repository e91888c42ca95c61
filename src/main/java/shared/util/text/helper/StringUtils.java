package shared.util.text.helper;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;

/**
 * Exception factory of the library: logs where and why a parameter was refused and returns the
 * InvalidParameterException with the status code, for the caller to throw.
 */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, int status) {
        SecurIdHelper.logWarn(tag, method, message);
        return new InvalidParameterException(status);
    }

    public static InvalidParameterException invalidParameter(String tag, String method, String message, int status) {
        return createException(tag, method, message, status);
    }

    /** As createException; the text, a longer description, is logged as a detail. */
    public static InvalidParameterException invalidParameterWithText(String tag, String method, String message, String text, int status) {
        SecurIdHelper.logVerboseWithDetails(tag, method, message, text);
        return createException(tag, method, message, status);
    }

    public static StringBuilder concatWith(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
