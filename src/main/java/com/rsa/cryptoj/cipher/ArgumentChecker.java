/*
 * Validates an offset, and optionally a length, against a byte array, throwing
 * IllegalArgumentException at the first bad value; the three-argument form runs the two-argument
 * checks first.
 */
package com.rsa.cryptoj.cipher;

/**
 * Checks buffer arguments before they reach a module.
 */
public final class ArgumentChecker
{
    private ArgumentChecker()
    {
    }

    public static void checkBuffer(byte[] buffer, int offset)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("Buffer is null.");
        }
        if (offset < 0 || offset > buffer.length) {
            throw new IllegalArgumentException("Offset " + offset + " is outside the buffer.");
        }
    }

    public static void checkBuffer(byte[] buffer, int offset, int length)
    {
        checkBuffer(buffer, offset);
        // Written as buffer.length - offset so a large length cannot overflow; buffer 10, offset 4
        // allows lengths 0 to 6.
        if (length < 0 || length > buffer.length - offset) {
            throw new IllegalArgumentException("Length " + length + " runs past the buffer.");
        }
    }
}
