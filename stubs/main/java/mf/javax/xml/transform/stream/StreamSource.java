/*
 * Stand-in for mf.javax.xml.transform.stream.StreamSource of the Android port of Apache Xerces
 * (not on Maven Central). It is the JDK's StreamSource under the port's package name.
 */
package mf.javax.xml.transform.stream;

import java.io.InputStream;

public class StreamSource extends javax.xml.transform.stream.StreamSource {

    public StreamSource(InputStream inputStream) {
        super(inputStream);
    }
}
