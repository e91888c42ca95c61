/*
 * Stand-in for the outside toolkit's ASN.1 container (not available): any one element, taken as
 * it is encoded.
 */
package com.rsa.asn1;

public class EncodedContainer extends ASN1Container {
    public EncodedContainer(int tags) {
        super(-1);
    }
}
