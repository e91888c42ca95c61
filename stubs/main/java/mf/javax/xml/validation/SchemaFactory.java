/*
 * Stand-in for mf.javax.xml.validation.SchemaFactory of the Android port of Apache Xerces
 * (not on Maven Central): compiles a schema into a Schema.
 */
package mf.javax.xml.validation;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;

public abstract class SchemaFactory {

    public abstract Schema newSchema(Source schema) throws SAXException;
}
