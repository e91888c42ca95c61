package com.rsa.cryptoj.cipher;

import javax.crypto.SecretKey;

/**
 * The secret keys of the modules.
 */
public interface SecretKeyType extends SecretKey
{
}
