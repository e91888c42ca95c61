/*
 * Wraps one DOM document parsed from a byte array and reads values out of it. loadXml must run
 * first: it takes the encoding from the XML declaration, parses the bytes and stores the document
 * that the tag readers and query use. readSetting and readSettingOrDefault return the text of one
 * element found by tag name, while query walks elements recursively and collects each text leaf as
 * a TokenEntry under a dotted path of ancestor names. The encoding field is shared state: the
 * constructor sets it, detectEncoding may overwrite it, and readSettings reports it.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.XmlParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import shared.common.util.text.StringUtils;

public class XmlParser implements ActivationStore, EntityQuery {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.j9";
    public Document document = null;
    /**
     * Defaults to UTF-8; it decides how loadXml decodes the bytes and how leaf values are
     * re-encoded.
     */
    public String encoding = "UTF-8";

    public XmlParser() {
    }

    /**
     * An empty name keeps the UTF-8 default, and a null name throws NullPointerException from
     * equals.
     */
    public XmlParser(String encoding) {
        super();
        if (!encoding.equals("")) {
            this.encoding = encoding;
        }
    }

    @Override  // com.rsa.mfasecuridlib.internal.ActivationStore
    public String readSettings() {
        return this.encoding;
    }

    @Override  // com.rsa.mfasecuridlib.internal.ActivationStore
    public String readSetting(String tagName) {
        String value = null;
        if(this.document != null) {
            NodeList elements = this.document.getElementsByTagName(tagName);
            if(elements.getLength() > 0) {
                Node element = elements.item(0);
                if(element.getNodeType() == 1) {
                    NodeList childNodes = element.getChildNodes();
                    int childCount = childNodes.getLength();
                    Node firstChild = childNodes.item(0);
                    if(childCount == 1) {
                        if(firstChild.getNodeType() == 3) {
                            value = firstChild.getNodeValue().trim();
                        }

                        return value;
                    }
                }
            }
        }

        return value;
    }

    @Override  // com.rsa.mfasecuridlib.internal.ActivationStore
    public String readSettingOrDefault(String tagName, int index) {
        Element element;
        String text = null;
        if(this.document != null) {
            element = null;
            if(index >= 0) {
                NodeList elements = this.document.getElementsByTagName(tagName);
                if(elements != null && index < elements.getLength()) {
                    element = ((Element)elements.item(index));
                }
            }

            if(element != null) {
                NodeList childNodes = element.getChildNodes();
                if(childNodes.getLength() > 0) {
                    // Concatenate all text children of the element
                    StringBuffer buffer = new StringBuffer();
                    for(int i = 0; true; ++i) {
                        if (i >= childNodes.getLength()) {
                            text = buffer.toString();
                            break;
                        }
                        Node child = childNodes.item(i);
                        if (3 == child.getNodeType()) {
                            buffer.append(child.getNodeValue());
                        }
                    }
                }
            }
        }

        return text;
    }

    @Override  // com.rsa.mfasecuridlib.internal.EntityQuery
    public Vector query(String prefix, String[] tagNames, boolean includeAll) throws InvalidParameterException {
        int count = tagNames.length;
        NodeList nodes;
        Vector entries = new Vector();
        for(int i = 0; i < count; ++i) {
            if(tagNames[i] != null) {
                nodes = document.getElementsByTagName(tagNames[i]);
                int nodeCount = nodes.getLength();
                if (nodes.getLength() > 0) {
                    if (!includeAll) {
                        collectNodeValues(prefix, nodes.item(0), includeAll, entries);
                    } else {
                        for (int j = 0; j < nodeCount; ++j) {
                            collectNodeValues(prefix, nodes.item(j), includeAll, entries);
                        }
                    }
                }
            }
        }

        return entries;
    }

    /** Adds every text leaf below the node as an entry with a dotted prefix; MAC nodes only if includeAll is set. */
    public final void collectNodeValues(String prefix, Node node, boolean includeAll, Vector entries) throws InvalidParameterException {
        String message = "prefix or node is null";
        if(((prefix == null) || (node == null))) {
            throw StringUtils.createException(TAG, "parseNodeAndAddMacNodes", message, 2250);
        }

        int i = 0;
        // Only element nodes are walked, so whitespace or comment children between elements add
        // nothing.
        if(node.getNodeType() != 1) {
            return;
        }

        if(node.getNodeName().endsWith("MAC") && !includeAll) {
            return;
        }

        NodeList childNodes = node.getChildNodes();
        int childCount = childNodes.getLength();
        Node firstChild = childNodes.item(0);
        // An empty element has no children, so it is treated as a branch and adds no entry.
        if(childCount == 1 && firstChild.getNodeType() == 3) {
            String nodeValue = firstChild.getNodeValue();
            try {
                // The value is encoded and decoded with the same encoding name; an unknown name
                // keeps the parsed text.
                byte[] bytes = nodeValue.getBytes(this.encoding);
                nodeValue = new String(bytes, this.encoding);
            }
            catch(UnsupportedEncodingException e) {
            }

            entries.add(new TokenEntry(prefix, node.getNodeName(), nodeValue));
            return;
        }

        // Example: query("", {"A"}, false) on <A><B>x</B><C><D>y</D></C></A> adds ("A","B","x")
        // and then, under prefix A.C, ("A.C","D","y"); the top element starts the path without a
        // dot.
        if (prefix.length() > 0) {
            prefix = StringUtils.appendSeparator(prefix, ".").append(node.getNodeName()).toString();
        }
        else {
            prefix = node.getNodeName();
        }

        while (i < childCount) {
            this.collectNodeValues(prefix, childNodes.item(i), includeAll, entries);
            ++i;
        }
    }

    @Override  // com.rsa.mfasecuridlib.internal.EntityQuery
    public void loadXml(byte[] data) throws InvalidParameterException, XmlParseException {
        if((data == null) || (data.length == 0)) {
            throw StringUtils.createException(TAG, "init", "data is null", 2250);
        }

        try {
            // A declaration in the data replaces the encoding field, and the InputSource then uses
            // that field, so the declared name wins over the constructor's value.
            this.detectEncoding(data);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            InputSource source = new InputSource(stream);
            source.setEncoding(this.encoding);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the parsed document where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException e) {
            }
            Document parsed = factory.newDocumentBuilder().parse(source);
            // document changes only after a successful parse; when parsing fails, the previously
            // loaded document stays.
            this.document = parsed;
        }
        catch(ParserConfigurationException e) {
            SecurIdHelper.logErrorWithCause(TAG, "ParserConfigurationException", e);
            throw new XmlParseException(2251);
        }
        catch(IOException e) {
            SecurIdHelper.logErrorWithCause(TAG, "IOException", e);
            throw new XmlParseException(2252);
        }
        catch(SAXException e) {
            SecurIdHelper.logErrorWithCause(TAG, "SAXException", e);
            throw new XmlParseException(2253);
        }
        catch(Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "SAXException", e);
            throw new XmlParseException(2253);
        }
    }

    /** Reads the encoding declared in the XML header, taking the quote character that follows "encoding=". */
    public final void detectEncoding(byte[] data) {
        // At most the first 128 bytes are decoded, using the platform default charset.
        String header = new String(data, 0, Math.min(data.length, 128));
        int end = header.startsWith("<?xml") ? header.indexOf("?>") : -1;
        int position = header.indexOf("encoding=");
        // Example: for <?xml version="1.0" encoding="UTF-16"?> the character after encoding= is a
        // double quote, the next double quote closes the name, and both lie before ?>, so encoding
        // becomes UTF-16; without a leading <?xml, end is -1 and nothing changes.
        if(position >= 0 && position + 10 < end) {
            char quote = header.charAt(position + 9);
            int close = header.indexOf(quote, position + 10);
            if((quote == '"' || quote == '\'') && close > position + 10 && close < end) {
                this.encoding = header.substring(position + 10, close);
            }
        }
    }
}
