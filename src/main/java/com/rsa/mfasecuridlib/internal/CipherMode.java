package com.rsa.mfasecuridlib.internal;

/**
 * Standard block cipher modes. CBC and CTR need an IV, while ECB encrypts each block on its own.
 */
public enum CipherMode {
    CBC, // message is divided into blocks of fixed size; each block of plaintext is XOR'd with the previous block of ciphertext before being encrypted; the first block of plaintext is XOR'd with an initialization vector
    CTR, // IV is a counter; each iteration of the cipher increases the counter by one; the resulting keystream block is then XOR'd with the plaintext; errors in one block do not propagate
    ECB; // message is divided into blocks of fixed size; each block of plaintext is encrypted individually; repeated plaintext blocks get encrypted to the same ciphertext, which leaks information about the plaintext
}
