/*
 * Passes its four arguments unchanged to shared.util.text.helper.StringUtils.createException and
 * returns the exception built there.
 */
package b.a.a.a;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory, see shared.util.text.helper.StringUtils. */
public final class a_2 {

    public static InvalidParameterException a(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }
}
