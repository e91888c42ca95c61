/*
 * Holds one public static field, null at start; nothing in this class assigns it.
 */
package com.rsa.mfasecuridlib.internal;

public class Singleton
{
    public  static  Singleton instance = null;
}
