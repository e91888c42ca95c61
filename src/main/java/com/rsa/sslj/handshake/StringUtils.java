/*
 * Static helpers that wrap StringBuilder creation and string concatenation; the class keeps no
 * state and cannot be instantiated.
 */
package com.rsa.sslj.handshake;

/**
 * Builds messages and paths from plain literals.
 */
final class StringUtils
{
    private StringUtils()
    {
    }

    static StringBuilder builder(String start)
    {
        return new StringBuilder(start);
    }

    static StringBuilder join(String first, String second)
    {
        return new StringBuilder(first).append(second);
    }

    static String concat(String text, Object value)
    {
        return text + value;
    }

    /**
     * Appends the parts in order to the caller's buffer, which is changed. It returns the buffer's
     * whole text, including anything it held before.
     */
    static String appendAll(StringBuilder buffer, String... parts)
    {
        for (int i = 0; i < parts.length; i++)
            buffer.append(parts[i]);
        return buffer.toString();
    }
}
