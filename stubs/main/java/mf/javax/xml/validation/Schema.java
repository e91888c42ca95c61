/*
 * Stand-in for mf.javax.xml.validation.Schema of the Android port of Apache Xerces
 * (not on Maven Central): hands on to the JDK's javax.xml.validation.Schema.
 */
package mf.javax.xml.validation;

public class Schema {

    private final javax.xml.validation.Schema schema;

    public Schema(javax.xml.validation.Schema schema) {
        this.schema = schema;
    }

    public Validator newValidator() {
        return new Validator(schema.newValidator());
    }
}
