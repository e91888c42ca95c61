/*
 * Stand-in for mf.javax.xml.validation.Validator of the Android port of Apache Xerces
 * (not on Maven Central): hands on to the JDK's javax.xml.validation.Validator.
 */
package mf.javax.xml.validation;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;

public class Validator {

    private final javax.xml.validation.Validator validator;

    public Validator(javax.xml.validation.Validator validator) {
        this.validator = validator;
    }

    /** Throws SAXException when the document does not match the schema. */
    public void validate(Source source) throws SAXException, IOException {
        validator.validate(source);
    }
}
