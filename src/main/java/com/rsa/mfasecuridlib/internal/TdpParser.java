/*
 * Parses an XML transaction data payload of at most 4096 bytes, keeping selected element values
 * and building a transaction package string that a MAC can be checked against. process decodes the
 * bytes as UTF-8, reads the version attribute of p:TransactionDataPayload by plain string
 * splitting, and then passes the text to Xml.parse. The parser calls startElement, characters and
 * endElement on this object, and those callbacks share the reading flags, textBuffer and
 * packageBuilder. When validateMac is set, process then recomputes the MAC over the package
 * through tdp and rejects a mismatch. No state is ever reset, so a second process call on the same
 * instance appends to the package built by the first.
 */
package com.rsa.mfasecuridlib.internal;

import android.util.Xml;

import support.util.common.text.StringUtils;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TdpParser implements ContentHandler, ErrorHandler, SyncMarker {

    public static final String TAG = TdpParser.class.getName();


    /**
     * Text of data as decoded in process; it is also the input to Xml.parse.
     */
    public String xmlData;
    /**
     * The caller's array as given to the constructor; it is not copied.
     */
    public byte[] data;


    /**
     * Collects the text of the current element, since SAX may deliver one element's text over
     * several characters calls.
     */
    public StringBuilder textBuffer;
    /**
     * Canonical form of the transaction package, built in endElement; its UTF-8 bytes are the
     * input to the MAC check.
     */
    public StringBuffer packageBuilder = new StringBuffer();
    /**
     * Ensures the closing p:TransactionPackage marker is appended only once.
     */
    public boolean transactionPackageWritten = false;

    /**
     * Flags set in startElement for the element being read and cleared in every endElement; at
     * most one of them is true at a time.
     */
    public boolean readingKeyTime;
    public boolean readingEncryptedData;
    public boolean readingInitializationVector;
    public boolean readingSerialNumber;
    public boolean readingPayloadName;
    public boolean readingMac;
    public boolean readingTransactionPackage;
    public String keyTime;
    public String encryptedTransactionData;
    public String initializationVector;
    public String serialNumber;
    public String payloadName;
    public String mac;
    public String tdpVersion;

    /**
     * Object used by validateMac; it must be set before process when validateMac is true, and it
     * must be a TokenSigner2 or the check returns false.
     */
    public SecurIdMarker tdp;

    // when set, process() checks the MAC of the transaction package
    public boolean validateMac;

    /**
     * Null input fails with code 2060, and input over 4096 bytes fails with
     * InvalidTdpLengthException 2075; exactly 4096 bytes is accepted. Parsing happens later, in
     * process.
     */
    public TdpParser(byte[] dataInput) throws InvalidParameterException, InvalidTdpLengthException {
        super();

        if (dataInput == null) {
            throw StringUtils.createException(TAG, "constructor", "data is null", 2060);
        } else if (dataInput.length > 4096) {
            SecurIdHelper.logWarn(TAG, "constructor", "data length is incorrect");
            throw new InvalidTdpLengthException(2075);
        }

        data = dataInput;
    }

    @Override
    public void startDocument() {
        // Created here instead of in the constructor. SAX calls startDocument before any element
        // callback that uses the buffer.
        if (textBuffer == null) {
            textBuffer = new StringBuilder();
        }
    }

    public final String buildElement(String beginTag, String elementValue) {

        // Passes the same tag as both the begin tag and the end tag.
        return StringUtils.formatXmlElement(beginTag, elementValue, beginTag);
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startPrefixMapping(String s, String s1) {
    }

    @Override
    public void endPrefixMapping(String s) {
    }

    @Override
    public void startElement(String s, String localName, String qName, Attributes attributes) {

        // Each flag is recomputed from the tag name, so opening a child element clears the flags
        // its parent set.
        readingKeyTime = qName.equals("p:KeyTime");
        readingEncryptedData = qName.equals("p:EncryptedTransactionData");
        readingInitializationVector = qName.equals("p:InitializationVector");
        readingSerialNumber = qName.equals("p:SerialNumber");
        readingPayloadName = qName.equals("p:PayloadName");
        readingMac = qName.equals("p:MAC");
        readingTransactionPackage = qName.equals("p:TransactionPackage");


        // Drops text seen before this tag opened, such as whitespace between elements.
        textBuffer.setLength(0);

    }

    @Override
    public void endElement(String s, String s1, String qName) {

        String textValue = textBuffer.toString();
        // The first element to close, whichever it is, starts the package with the
        // p:TransactionPackage marker.
        if (packageBuilder.length() == 0) {
            packageBuilder.append("p:TransactionPackage");
        }
        // For each tracked element, the package gets only the first occurrence in document order,
        // while the field keeps the value of the last one. Example: SerialNumber elements A and
        // then B leave A in the package and B in serialNumber.
        if (readingKeyTime) {

            // to support mac verification, we will only take the first keytime
            if (keyTime == null) {
                packageBuilder.append(buildElement("p:KeyTime", textValue));
            }
            // getKeyTime, and through it validateMac, reads this field, which holds the last
            // KeyTime seen.
            keyTime = textValue;


        } else if (readingInitializationVector) {

            // to support mac verification, we will only take the first initializationVector
            if (initializationVector == null) {
                packageBuilder.append(buildElement("p:InitializationVector", textValue));
            }
            initializationVector = textValue;
        } else if (readingMac) {
            // The MAC is stored but never added to the package, because the MAC is computed over
            // the package.
            mac = textValue;
        } else if (readingPayloadName) {

            // only the first non-empty payload name goes into the transaction package
            if (payloadName == null && textValue.length() > 0) {
                // Only the first PayloadName element can be added, and only if its text is
                // non-empty. An empty first element sets payloadName to an empty string, so a
                // later non-empty one is also skipped.
                packageBuilder.append(buildElement("p:PayloadName", textValue));
            }

            payloadName = textValue;
        } else if (readingSerialNumber) {

            if (serialNumber == null) {
                packageBuilder.append(buildElement("p:SerialNumber", textValue));
            }

            serialNumber = textValue;
        } else if (readingEncryptedData) {

            if (encryptedTransactionData == null) {
                packageBuilder.append(buildElement("p:EncryptedTransactionData", textValue));

            }
            encryptedTransactionData = textValue;

        } else if (qName.equals("p:TransactionPackage")) {
            // Reached when the package element itself closes, because child elements reset the
            // reading flags; the closing marker is appended once.
            if (!transactionPackageWritten) {

                packageBuilder.append("p:TransactionPackage");
                transactionPackageWritten = true;
            }
        }

        // Flags and buffer are cleared so that text after a child and before the parent's close is
        // not taken as a value.
        readingKeyTime = false;
        readingEncryptedData = false;
        readingInitializationVector = false;
        readingSerialNumber = false;
        readingPayloadName = false;
        readingMac = false;
        readingTransactionPackage = false;

        textBuffer.setLength(0);

    }

    @Override
    public void processingInstruction(String s, String s1) {
    }

    @Override
    public void skippedEntity(String s) {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void characters(char[] data, int start, int length) {
        // Appends instead of replacing, because the parser may split one text node across several
        // calls.
        textBuffer.append(data, start, length);
    }

    @Override
    public void warning(SAXParseException e) {
    }

    @Override
    public void error(SAXParseException e) {
    }

    @Override
    public void fatalError(SAXParseException e) {
    }

    @Override
    public void ignorableWhitespace(char[] chars, int i, int i1) {
    }

    //-- helper functions --//
    public static Vector<byte[]> padAndChunk(byte[] dataInput) throws InvalidParameterException {

        // Splits data into 16-byte blocks. A short last block is filled with bytes equal to the
        // number of bytes missing, and data that ends on a block boundary gets one extra all-zero
        // block. Example: 20 bytes give one full block, then a block of 4 data bytes plus twelve
        // 0x0C bytes; 16 bytes give the data block and a zero block; 32 bytes give three blocks.
        final String KEY_VALUE = "padNChunk";
        SecurIdHelper.logVerbose(TAG, KEY_VALUE, "start");

        if (dataInput == null || dataInput.length <= 0) {

            // Null or empty input fails with code 2060.
            throw StringUtils.createException(TAG, KEY_VALUE, "data is null", "padNChunk invalid dataInput", 2060);
        }

        final int BLOCK_SIZE = 16;
        Vector<byte[]> blocks = new Vector<byte[]>();

        int dataLength = dataInput.length;

        int dataOffset = 0;
        int blockLength = 0;

        int padValue = 0;

        // Data that is a multiple of 16 gets an extra all-zero block
        while (dataLength > 0) {
            byte[] block = new byte[BLOCK_SIZE];
            Arrays.fill(block, (byte) 0);

            blockLength = Math.min(dataLength, BLOCK_SIZE);

            if (dataLength >= BLOCK_SIZE) {

                System.arraycopy(dataInput, dataOffset, block, 0, blockLength);
            } else {

                // last partial block: pad with the number of missing bytes
                padValue = BLOCK_SIZE - dataLength;
                // Fills the block with the pad value first and then copies the data over its
                // front; for example, 5 bytes left gives a padValue of 11.
                Arrays.fill(block, (byte) padValue);

                System.arraycopy(dataInput, dataOffset, block, 0, dataLength);
            }

            blocks.add(block);
            // Only true when exactly 16 bytes remain, which ends the loop, so the zero block is
            // always the last block.
            if (dataLength == BLOCK_SIZE) {
                // data ended on a block boundary: add an all-zero block
                byte[] eBlock = new byte[BLOCK_SIZE];
                Arrays.fill(eBlock, (byte) 0);

                blocks.add(eBlock);
            }

            dataOffset += BLOCK_SIZE;
            dataLength -= BLOCK_SIZE;
        }


        return blocks;
    }

    /**
     * Parses keyTime in the IsoTime.UTC_ZONE zone. Returns null when no KeyTime element was read,
     * and throws ParseException for text in any other form.
     */
    public Date getKeyTime() throws ParseException {
        final String KEY_VALUE = "getTdpKeyTime";
        SecurIdHelper.logVerbose(TAG, KEY_VALUE, "start");

        final String FORMAT_ISO_TDP = "yyyy-MM-dd'T'HH:mm:ss'Z'";

        SimpleDateFormat isoFormat = new SimpleDateFormat(FORMAT_ISO_TDP);
        isoFormat.setTimeZone(IsoTime.UTC_ZONE);

        Date keyDate = null;
        if (keyTime != null) {
            keyDate = isoFormat.parse(keyTime);

        }

        return keyDate;
    }

    // return true if valid, false otherwise
    public final boolean validateMac(SecurIdMarker configuration) {
        // Recomputes the MAC over the padded package, using the signer's padded serial and
        // signer.computeDateOtp applied to the key time, and compares it with the Base64-decoded
        // MAC element. Any exception is logged and yields false, including a configuration that is
        // not a TokenSigner2 or a key time that cannot be parsed.
        final String KEY_VALUE = "validateTdpMac";
        SecurIdHelper.logVerbose(TAG, KEY_VALUE, "start");


        boolean returnValue = false;

        try {

            // transaction package does not include MAC
            TokenSigner2 signer = (TokenSigner2) configuration;

            // Needs a complete packageBuilder, so this must run only after Xml.parse has finished.
            Vector<byte[]> paddedBlocks = padAndChunk(SecurIdHelper.stringToUtf8Bytes(packageBuilder.toString()));

            PinBlockFormatter sidCcalculator = new PinBlockFormatter(signer.getPaddedSerial(), null);

            Date keyTime = this.getKeyTime();
            byte[] hexCodeOtpM = signer.computeDateOtp(keyTime);
            byte[] macResult = sidCcalculator.generateSidCResult(paddedBlocks, hexCodeOtpM);

            byte[] isoBytes = Base64Util.decode(this.mac);

            // Arrays.equals also returns false when the two lengths differ.
            returnValue = Arrays.equals(macResult, isoBytes);

            // the paddedBlocks should be zeroed out
            for (int i = 0; i < paddedBlocks.size(); i++) {
                // The blocks are overwritten with TokenSigner2.zeros after the comparison, once
                // they are no longer needed.
                byte[] data = paddedBlocks.elementAt(i);
                System.arraycopy(TokenSigner2.zeros, 0, data, 0, data.length);
            }
        } catch (ClassCastException e) {
            SecurIdHelper.logErrorWithCause(TAG, "ClassCastException", e);
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "Exception", e);
        }

        return returnValue;
    }


    //-- helper function end --//

    public void process() throws InvalidParameterException {
        // Fails with InvalidParameterException 2076 when MAC checking is on and the MAC does not
        // match, and with 2078 when the XML cannot be parsed.
        final String KEY_VALUE = "process";
        SecurIdHelper.logVerbose(TAG, KEY_VALUE, "start");

        try {

            xmlData = SecurIdHelper.bytesToUtf8String(data);
            // Example: for the tag p:TransactionDataPayload version="2.0" xmlns:p="...", splitting
            // on angle brackets gives a piece that starts with the element name. Splitting that
            // piece on whitespace yields version="2.0", and removing the prefix and the quotes
            // leaves 2.0. Only the first matching piece is read, and the version stays empty if no
            // piece matches.
            String[] pattern = xmlData.split("[<>]");

            String version = "";
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("p:TransactionDataPayload")) {
                    String[] vers = pattern[i].split("\\s");
                    for (int v = 0; v < vers.length; v++) {
                        if (vers[v].startsWith("version=")) {
                            version = vers[v].replace("version=", "");
                            version = version.replace("\"","");
                            break;
                        }
                    }
                    break;
                }

            }

            tdpVersion = version;


            SecurIdHelper.logVerbose(TAG, KEY_VALUE, "tdpVersion="+tdpVersion);



            if (xmlData == null) {
                xmlData = SecurIdHelper.bytesToUtf8String(data);
            }

            // Runs the callbacks synchronously, so all fields are filled when it returns.
            Xml.parse(xmlData, this);

            // the MAC is only checked when enabled
            boolean isValid = true;

            // With validateMac false, any MAC element is ignored and the data is accepted.
            if (validateMac) {
                isValid = validateMac(tdp);
            }

            if (!isValid) {
                SecurIdHelper.logWarn(TAG, "process", "data is not valid");
                throw new InvalidParameterException(2076);
            }
        } catch (SAXException e) {
            SecurIdHelper.logErrorWithCause(TAG, "SAXException", e);
            throw new InvalidParameterException(2078);
        }
    }
}
