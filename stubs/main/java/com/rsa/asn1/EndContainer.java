/*
 * Stand-in for the outside toolkit's ASN.1 container (not available): the end of the enclosing
 * SEQUENCE.
 */
package com.rsa.asn1;

public class EndContainer extends ASN1Container {
    public EndContainer() {
        super(-2);
    }
}
