/*
 * Declares an empty interface; implementers gain no methods from it.
 */
package com.rsa.mfasecuridlib.internal;

public interface Marker3 {
}
