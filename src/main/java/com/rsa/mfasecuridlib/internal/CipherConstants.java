package com.rsa.mfasecuridlib.internal;

// Block and padding modes for cipher operations.
public interface CipherConstants {

  enum BlockMode {CBC, CTR, ECB}
  enum PaddingMode {NoPadding}
}
