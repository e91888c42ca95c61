/*
 * Runs MD5 and SHA-1 side by side over the same input, with an optional third digest named by
 * secureHash. Callers feed bytes through the update methods and end with finish. finish yields the
 * third digest's result when one exists, or else 16 MD5 bytes followed by 20 SHA-1 bytes. The
 * MD5-only and SHA-1-only methods and the pad arrays serve the SSLv3 Finished computation.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HandshakeDigest
    implements Cloneable
{

    private MessageDigest md5;
    private MessageDigest sha1;
    private MessageDigest extraDigest;

    public HandshakeDigest(JsafeJCE jsafe, String secureHash)
    {
        try
        {
            md5 = MessageDigest.getInstance("MD5", jsafe);
            sha1 = MessageDigest.getInstance("SHA1", jsafe);
            // A null secureHash leaves extraDigest null, which selects the combined MD5/SHA-1
            // output in finish.
            if (secureHash != null)
                extraDigest = MessageDigest.getInstance(secureHash, jsafe);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new SslRuntimeException("Unable to get digest algorithm during initialization.", nsae);
        }
    }

    static byte[] finishDigest(MessageDigest digest)
    {
        return digest.digest();
    }

    // MD5 result followed by SHA-1 result
    static byte[] combineDigests(MessageDigest md5, MessageDigest sha1)
    {
        // 36 = 16 MD5 bytes at offset 0 plus 20 SHA-1 bytes at offset 16.
        byte ret[] = new byte[36];
        try
        {
            md5.digest(ret, 0, 16);
            sha1.digest(ret, 16, 20);
        }
        catch (DigestException e)
        {
            throw new SslErrorException("A crypto error occurred while collecting the handshake digests: ", e, 80);
        }
        return ret;
    }

    public void update(byte input)
    {
        update(new byte[]{
            input
        });
    }

    public void update(ByteBuffer m)
    {
        // Reads the backing array from position to limit without moving the buffer's position; a
        // buffer without an accessible array makes array() throw.
        byte[] data = m.array();
        int offset = m.arrayOffset();
        update(data, m.position() + offset, m.remaining());
    }

    public void update(byte input[])
    {
        update(input, 0, input.length);
    }

    public void update(byte input[], int offset, int len)
    {
        md5.update(input, offset, len);
        sha1.update(input, offset, len);
        if (extraDigest != null)
            extraDigest.update(input, offset, len);
    }

    /**
     * MessageDigest.digest resets the digest it finishes, so a later update starts a new hash;
     * when extraDigest is set, MD5 and SHA-1 keep their running state.
     */
    byte[] finish()
    {
        if (extraDigest == null) {
            return combineDigests(md5,sha1);
        } else {
            return finishDigest(extraDigest);
        }
    }

    public void reset()
    {
        md5.reset();
        sha1.reset();
        if (extraDigest != null) {
            extraDigest.reset();
        }
    }

    public void updateMd5(byte[] input)
    {
        md5.update(input);
    }

    public void updateSha1(byte[] input)
    {
        sha1.update(input);
    }

    byte[] finishMd5()
    {
        return md5.digest();
    }

    byte[] finishSha1()
    {
        return sha1.digest();
    }

    private static final byte IPAD = 54;
    private static final byte OPAD = 92;
    /**
     * SSLv3 pads: 48 bytes for MD5 and 40 for SHA-1, filled with 0x36 for the inner pass and 0x5C
     * for the outer pass.
     */
    static final byte md5InnerPad[] = new byte[48];
    static final byte sha1InnerPad[] = new byte[40];
    static final byte md5OuterPad[] = new byte[48];
    static final byte sha1OuterPad[] = new byte[40];

    static 
    {
        Arrays.fill(md5InnerPad, (byte)54);
        Arrays.fill(sha1InnerPad, (byte)54);
        Arrays.fill(md5OuterPad, (byte)92);
        Arrays.fill(sha1OuterPad, (byte)92);
    }

}
