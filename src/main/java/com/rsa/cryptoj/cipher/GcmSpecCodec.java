/*
 * Converts between GCM parameter specs and a flat byte layout. It reaches
 * javax.crypto.spec.GCMParameterSpec only through reflection, so the class still loads where that
 * type is absent. A static initializer resolves the class, its (int, byte[]) constructor and its
 * getIV and getTLen accessors once. Every public method first checks that lookup and returns
 * false, null or -1 when it failed. encodeGcmSpec reads the spec through getGcmIv and
 * getGcmTagLengthBytes, and decodeGcmSpec rebuilds a spec from the same layout.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.jsse.engine.util.ByteUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

//CHECKSTYLE:OFF
public final class GcmSpecCodec
//CHECKSTYLE:ON
{
    private static final Class<?>           gcmSpecClass;
    private static final Constructor<?>     gcmSpecConstructor;
    private static final Method             getIvMethod;
    private static final Method             getTLenMethod;

    static
    {
        Class<?> clClass = null;
        Constructor<?> clConstructor = null;
        Method clGetIvMethod = null;
        Method clGetTLenMethod = null;
        // Any failure resets all four locals to null, so the fields are either all resolved or all
        // null, and checking gcmSpecClass alone is enough in the methods below.
        try {
            clClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
            clConstructor = clClass.getConstructor(new Class[] { Integer.TYPE, byte[].class });
            clGetIvMethod = clClass.getDeclaredMethod("getIV", new Class[0]);
            clGetTLenMethod = clClass.getDeclaredMethod("getTLen", new Class[0]);
        } catch (final Exception e) {
            clClass = null;
            clConstructor = null;
            clGetIvMethod = null;
            clGetTLenMethod = null;
        }
        gcmSpecClass = clClass;
        gcmSpecConstructor = clConstructor;
        getIvMethod = clGetIvMethod;
        getTLenMethod = clGetTLenMethod;
    }

    private GcmSpecCodec()
    {
    }

    public static boolean isGcmSpecType(Class<?> clazz)
    {
        return gcmSpecClass == null ? false : gcmSpecClass.isAssignableFrom(clazz);
    }

    public static byte[] encodeGcmSpec(AlgorithmParameterSpec spec)
    {
        if (gcmSpecClass == null) { return null; }

        byte[] iv = getGcmIv(spec);
        int tagLength = getGcmTagLengthBytes(spec);

        if (tagLength == -1) { return null; }
        if (iv == null) { return null; }

        /*
         * tag length byte, eight bytes written from -1L, then the IV -> 1 + 8 + iv.length
         */
        int nonceLen = iv.length;
        // For a 16-byte tag and a 12-byte IV this gives 21 bytes: byte 0 holds 16, bytes 1 to 8
        // hold the filler, and bytes 9 to 20 hold the IV.
        byte[] params = new byte[1 + 8 + nonceLen];
        // The tag length is stored in bytes, not bits, which is why decodeGcmSpec multiplies it by
        // 8.
        params[0] = (byte)tagLength;
        ByteUtil.writeLong(-1L, params, 1);

        // Insert nonce into params next.
        if (nonceLen != 0) {
            System.arraycopy(iv, 0, params, 9, iv.length);
        }

        return params;
    }

    public static AlgorithmParameterSpec decodeGcmSpec(byte[] encodedSpec)
    {
        if (gcmSpecClass == null) { return null; }

        // Byte 0 holds the tag length in bytes, and shifting left by 3 turns it back into bits,
        // e.g. 16 becomes 128. The IV starts after the 1 + 8 header bytes, so the input must be at
        // least 9 bytes long.
        int tLenBits = encodedSpec[0] << 3;
        byte[] ivBytes = new byte[encodedSpec.length - (1 + 4 + 4)];

        System.arraycopy(encodedSpec, 1 + 4 + 4, ivBytes, 0, ivBytes.length);

        try {
            return (AlgorithmParameterSpec)gcmSpecConstructor.newInstance(new Object[] {
                tLenBits, ivBytes });
        } catch (final Exception e) {
            return null;
        }
    }

    public static int getGcmTagLengthBytes(AlgorithmParameterSpec toCopy)
    {
        if (gcmSpecClass == null) { return -1; }

        try {
            // invoke fails for a null spec or for one that is not a GCMParameterSpec, and both
            // cases land in the catch. The shift turns bits into bytes, e.g. 96 becomes 12.
            int tLenBits = ((Integer)getTLenMethod.invoke(toCopy, new Object[0])).intValue();
            return tLenBits >> 3;
        } catch (final Exception e) {
            return -1;
        }
    }

    public static byte[] getGcmIv(AlgorithmParameterSpec toCopy)
    {
        if (gcmSpecClass == null) { return null; }

        try {
            // As with the tag length, a spec of the wrong type or a null spec yields null here
            // rather than an exception.
            return (byte[])getIvMethod.invoke(toCopy, new Object[0]);
        } catch (final Exception e) {
            return null;
        }
    }
}
