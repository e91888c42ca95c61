/*
 * Stand-in for mf.org.apache.xerces.jaxp.validation.XMLSchemaFactory of the Android port of
 * Apache Xerces (not on Maven Central): a W3C XML Schema factory that hands on to the JDK's
 * javax.xml.validation.SchemaFactory.
 */
package mf.org.apache.xerces.jaxp.validation;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;

import mf.javax.xml.validation.Schema;
import mf.javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XMLSchemaFactory extends SchemaFactory {

    private final javax.xml.validation.SchemaFactory factory =
            javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    @Override
    public Schema newSchema(Source schema) throws SAXException {
        return new Schema(factory.newSchema(schema));
    }
}
