/*
 * Runtime exception for ASN.1 definition parse failures, with the source line number appended to
 * its message.
 */
package com.rsa.sslj.handshake;

public class ParseError extends TlsRuntimeException {

    public ParseError(int lineNumber, String message) {
        super(message + " @ line " + lineNumber);
    }

    /**
     * Builds "Expected one of [a, b]  got c" from the tokens' text and always throws, so it never
     * returns normally.
     */
    static void throwExpected(int lineNumber, Asn1Token token, Asn1Token.TokenType[] expectedTokens) {
        StringBuffer b = new StringBuffer("Expected one of [");
        for (int i = 0; i < expectedTokens.length; i++) {
            b.append(expectedTokens[i].text);
            if (i < expectedTokens.length - 1) {
                b.append(", ");
            }
        }

        b.append("]  got ");
        b.append(token.type.text);
        throw new ParseError(lineNumber, b.toString());
    }
}
