/*
 * Stand-in for the outside toolkit's BER decoder (not available): walks a buffer along a template
 * of containers (SEQUENCE, any element, OCTET STRING, end) and sets each container's content
 * offset and length. Single-byte tags and definite lengths only.
 */
package com.rsa.asn1;

public final class ASN1 {
    private ASN1() {
    }

    public static void berDecode(byte[] buffer, int offset, ASN1Container[] template) throws ASN_Exception {
        int pos = offset;
        for (int i = 0; i < template.length; i++) {
            ASN1Container container = template[i];
            if (container.tag == -2) {
                continue;
            }
            if (pos + 2 > buffer.length) {
                throw new ASN_Exception("Unexpected end of data");
            }
            int tag = buffer[pos] & 0xFF;
            if (container.tag >= 0 && tag != container.tag) {
                throw new ASN_Exception("Unexpected tag " + tag);
            }
            int length = buffer[pos + 1] & 0xFF;
            int header = 2;
            if (length > 0x80) {
                int octets = length & 0x7F;
                length = 0;
                for (int j = 0; j < octets; j++) {
                    length = (length << 8) | (buffer[pos + 2 + j] & 0xFF);
                }
                header += octets;
            } else if (length == 0x80) {
                throw new ASN_Exception("Indefinite length not supported");
            }
            container.dataOffset = pos + header;
            container.dataLen = length;
            // a SEQUENCE is entered, any other element is stepped over
            pos += tag == 0x30 && container.tag == 0x30 ? header : header + length;
        }
    }
}
