// Stand-in for the crypto toolkit's JSAFE_UnimplementedException (the toolkit is not on any
// registry): no implementation of the algorithm or device asked for.
package com.rsa.jsafe;

import com.rsa.cryptoj.cipher.TransformationException;

public class JSAFE_UnimplementedException extends JSAFE_Exception {

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }

    public JSAFE_UnimplementedException(TransformationException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
