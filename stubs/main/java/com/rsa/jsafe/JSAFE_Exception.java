// Stand-in for the crypto toolkit's JSAFE_Exception (the toolkit is not on any registry): base of
// the checked exceptions of the JSAFE objects.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
        super(message);
    }
}
