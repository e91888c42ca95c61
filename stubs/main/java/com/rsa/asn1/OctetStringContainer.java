/*
 * Stand-in for the outside toolkit's ASN.1 container (not available): an OCTET STRING.
 */
package com.rsa.asn1;

public class OctetStringContainer extends ASN1Container {
    public OctetStringContainer(int special) {
        super(0x04);
    }
}
