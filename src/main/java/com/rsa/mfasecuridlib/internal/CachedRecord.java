package com.rsa.mfasecuridlib.internal;

public class CachedRecord extends KeyBlob {

}
