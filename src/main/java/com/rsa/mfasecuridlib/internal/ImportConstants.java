/*
 * Holds two 16-byte key arrays and FIELD_WIDTHS, an ordered list of twenty field widths that add
 * up to 275.
 */
package com.rsa.mfasecuridlib.internal;

public interface ImportConstants {
    byte[] KEY_PRIMARY =
            {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0
            };

    byte[] KEY_SECONDARY = {
        0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /* Field widths, in order. */
    int[] FIELD_WIDTHS = {
        1,
        1,
        1,
        32,
        32,
        16,
        16,
        16,
        1,
        1,
        1,
        1,
        1,
        1,
        8,
        8,
        8,
        2,
        96,
        32
    };
}
