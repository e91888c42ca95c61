/*
 * Stand-in for the outside toolkit's ASN.1 container (not available): a SEQUENCE; the elements after it in the template are its contents.
 */
package com.rsa.asn1;

public class SequenceContainer extends ASN1Container {
    public SequenceContainer(int special) {
        super(0x30);
    }
}
