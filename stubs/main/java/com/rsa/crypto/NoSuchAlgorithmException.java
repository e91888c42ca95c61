// Stand-in for the crypto toolkit's NoSuchAlgorithmException (the toolkit is not on any registry):
// a module has no implementation of the algorithm asked for. Unchecked, as module calls declare none.
package com.rsa.crypto;

public class NoSuchAlgorithmException extends RuntimeException {

    public NoSuchAlgorithmException(String message) {
        super(message);
    }
}
