/*
 * Stand-in for the JCP OCSP settings of a path validation (outside toolkit, not available).
 */
package com.rsa.jcp;

public interface OCSPParameters {
}
