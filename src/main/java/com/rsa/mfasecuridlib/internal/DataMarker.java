/*
 * Empty marker interface; it declares no methods, constants or type parameters.
 */
package com.rsa.mfasecuridlib.internal;

public interface DataMarker {
}
