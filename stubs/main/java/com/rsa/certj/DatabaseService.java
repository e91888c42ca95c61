/*
 * Stand-in for the Cert-J certificate database service (outside toolkit, not available).
 */
package com.rsa.certj;

public class DatabaseService {
}
