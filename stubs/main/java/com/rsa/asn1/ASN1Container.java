/*
 * Stand-in for the outside toolkit's ASN.1 container (not available): one element of a template
 * that ASN1.berDecode fills with where the element's contents lie in the buffer.
 */
package com.rsa.asn1;

public class ASN1Container {
    public int dataOffset;
    public int dataLen;
    final int tag;

    ASN1Container(int tag) {
        this.tag = tag;
    }
}
