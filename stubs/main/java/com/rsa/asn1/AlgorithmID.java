// Stand-in for the crypto toolkit's ASN.1 AlgorithmID (the toolkit is not on any registry), offset
// walk only: where the BER element that starts at an offset ends.
package com.rsa.asn1;

public final class AlgorithmID {

    private AlgorithmID() {
    }

    /** end: where the data ends, or -1 for the end of the array */
    public static int findNextOffset(byte[] data, int offset, int end) throws ASN_Exception {
        return skip(data, offset, end < 0 ? data.length : end);
    }

    private static int skip(byte[] data, int pos, int limit) throws ASN_Exception {
        if (pos < 0 || pos >= limit) {
            throw new ASN_Exception("BER data ends early");
        }
        int tag = data[pos++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            while (pos < limit && (data[pos++] & 0x80) != 0) {
                // high tag number octets
            }
        }
        if (pos >= limit) {
            throw new ASN_Exception("BER data ends early");
        }
        int length = data[pos++] & 0xFF;
        if (length == 0x80) {
            // indefinite length: elements up to the end-of-contents octets 00 00
            while (pos + 1 >= limit || data[pos] != 0 || data[pos + 1] != 0) {
                pos = skip(data, pos, limit);
            }
            return pos + 2;
        }
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 3 || pos + count > limit) {
                throw new ASN_Exception("Bad BER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        if (length > limit - pos) {
            throw new ASN_Exception("BER length runs past the data");
        }
        return pos + length;
    }
}
