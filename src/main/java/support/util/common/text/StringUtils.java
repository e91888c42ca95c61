/*
 * Two exception factories, without and with a logged detail text, both returning the exception
 * unthrown, plus a builder for one XML element.
 */
package support.util.common.text;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/** Exception factory and XML building, see shared.util.text.helper.StringUtils. */
public final class StringUtils {

    public static InvalidParameterException createException(String tag, String method, String message, int status) {
        return shared.util.text.helper.StringUtils.createException(tag, method, message, status);
    }

    public static InvalidParameterException createException(String tag, String method, String message, String text, int status) {
        return shared.util.text.helper.StringUtils.invalidParameterWithText(tag, method, message, text, status);
    }

    /** The element {@code <beginTag>value</endTag>}. */
    public static String formatXmlElement(String beginTag, String value, String endTag) {
        // Begin and end tags are passed separately, so attributes can go in beginTag:
        // formatXmlElement("a x=\"1\"", "v", "a") gives <a x="1">v</a>.
        return "<" + beginTag + ">" + value + "</" + endTag + ">";
    }
}
