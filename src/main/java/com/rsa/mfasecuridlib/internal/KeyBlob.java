/*
 * Holds an integer id together with an optional byte array.
 */
package com.rsa.mfasecuridlib.internal;

public class KeyBlob {
  public int id ;
  public byte[] data;
}
