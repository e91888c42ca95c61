/*
 * Two static factories build an InvalidParameterException by forwarding to
 * shared.util.text.helper.StringUtils. The first takes tag, method, message and status. The second
 * also takes a text argument and goes to invalidParameterWithText. Both return the exception
 * rather than throwing it.
 */
package common.support.util.helpers;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException logInvalidParameter(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    public static InvalidParameterException logInvalidParameterDetailed(String tag, String method, String message, String text, int status) {
        return shared.util.text.helper.StringUtils.invalidParameterWithText(tag, method, message, text, status);
    }
}
