package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.XmlParseException;

/**
 * A loaded XML document whose element texts are read by tag name.
 */
public interface ActivationStore {

    /** The character encoding of the document. */
    String readSettings();

    /** The trimmed text of the first element with this tag, or null. */
    String readSetting(String tagName);

    /** The text of the element with this tag at the given index, or null. */
    String readSettingOrDefault(String tagName, int index);

    void loadXml(byte[] data) throws InvalidParameterException, XmlParseException;
}
