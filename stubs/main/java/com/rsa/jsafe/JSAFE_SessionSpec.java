/*
 * Stand-in for the Crypto-J device session description (outside toolkit, not available).
 */
package com.rsa.jsafe;

public class JSAFE_SessionSpec {
}
