package com.rsa.cryptoj.cipher;

import com.rsa.crypto.CryptoModule;

/**
 * A module that stands in front of another.
 */
public interface WrappedModule
{
    CryptoModule unwrap();
}
