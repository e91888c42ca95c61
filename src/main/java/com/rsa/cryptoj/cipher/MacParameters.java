/*
 * Describes an HMAC by its digest name, built either from a transformation string with a module
 * for input objects, or from a DER AlgorithmIdentifier without one. Both factories accept only
 * digests that are keys of HMAC_OIDS, so the OID lookup in getDERAlgorithmID always finds an
 * entry. The optional salt is copied on the way in, on the way out and when cloning, so no caller
 * shares the stored array.
 */
package com.rsa.cryptoj.cipher;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The parameters of a MAC: "HMAC" with a digest, named by the transformation "HMAC/SHA256" or by
 * the DER AlgorithmIdentifier of PKCS #5 (hmacWithSHA256 ...), and an optional salt.
 */
public final class MacParameters implements Cloneable
{
    private static final String HMAC = "HMAC";

    /** digest name -> OID of HMAC with that digest */
    private static final Map<String, ASN1ObjectIdentifier> HMAC_OIDS =
        new LinkedHashMap<String, ASN1ObjectIdentifier>();

    static
    {
        HMAC_OIDS.put("SHA1", PKCSObjectIdentifiers.id_hmacWithSHA1);
        HMAC_OIDS.put("SHA224", PKCSObjectIdentifiers.id_hmacWithSHA224);
        HMAC_OIDS.put("SHA256", PKCSObjectIdentifiers.id_hmacWithSHA256);
        HMAC_OIDS.put("SHA384", PKCSObjectIdentifiers.id_hmacWithSHA384);
        HMAC_OIDS.put("SHA512", PKCSObjectIdentifiers.id_hmacWithSHA512);
        HMAC_OIDS.put("SHA512-224", PKCSObjectIdentifiers.id_hmacWithSHA512_224);
        HMAC_OIDS.put("SHA512-256", PKCSObjectIdentifiers.id_hmacWithSHA512_256);
    }

    /** The module whose input objects carry the init parameters; null when decoded from BER. */
    private final CryptoModule module;
    private final String digestAlgorithm;
    private byte[] salt;

    private MacParameters(CryptoModule module, String digestAlgorithm)
    {
        this.module = module;
        this.digestAlgorithm = digestAlgorithm;
    }

    public static MacParameters create(CryptoModule module, String transformation)
    {
        String[] names = TransformationParser.parse(transformation);
        // Example: "hmac / sha256" parses to "hmac" and "sha256" and yields digest "SHA256";
        // "HMAC" alone gives no digest, and "HMAC/SHA-256" is rejected because the map key is
        // "SHA256".
        String digest = names.length == 2 ? names[1].toUpperCase(Locale.ROOT) : null;
        if (digest == null || !HMAC.equalsIgnoreCase(names[0]) || !HMAC_OIDS.containsKey(digest)) {
            throw new NoSuchAlgorithmException("Unsupported MAC: " + transformation);
        }
        return new MacParameters(module, digest);
    }

    /**
     * data holds a DER AlgorithmIdentifier at dataOffset.
     */
    public static MacParameters create(byte[] data, int dataOffset)
    {
        try {
            // Reads one ASN.1 object starting at dataOffset; bytes after it are ignored, and an
            // empty range gives null, which matches no OID.
            ASN1Primitive object = new ASN1InputStream(
                new ByteArrayInputStream(data, dataOffset, data.length - dataOffset)).readObject();
            ASN1ObjectIdentifier oid = object == null ? null : AlgorithmIdentifier.getInstance(object).getAlgorithm();
            for (Map.Entry<String, ASN1ObjectIdentifier> entry : HMAC_OIDS.entrySet()) {
                if (entry.getValue().equals(oid)) {
                    return new MacParameters(null, entry.getKey());
                }
            }
        } catch (final IOException e) {
            // not BER: reported below
        } catch (final IllegalArgumentException e) {
            // not an AlgorithmIdentifier: reported below
        }
        // Reached for unreadable BER, for an object that is not an AlgorithmIdentifier, or for an
        // OID not in HMAC_OIDS.
        throw new NoSuchAlgorithmException("Unknown MAC algorithm identifier.");
    }

    /** The module's name of the MAC, "HMAC/" and the digest. */
    public String getAlgorithmId()
    {
        return HMAC + "/" + digestAlgorithm;
    }

    public AlgInputParams getInitParams()
    {
        // Without a module the inputs are a plain AlgInputParams; the salt is cloned so changes
        // made through the returned inputs don't reach the stored salt.
        AlgInputParams inputs = module != null ? module.newAlgInputParams() : new AlgInputParams();
        if (salt != null) {
            inputs.set("salt", salt.clone());
        }
        return inputs;
    }

    /** HMAC has no integer parameters. */
    public int[] getAlgorithmParameters()
    {
        // A new empty array on each call, so callers may modify it.
        return new int[0];
    }

    public String getMACAlgorithm()
    {
        return HMAC;
    }

    public String getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    public byte[] getSalt()
    {
        return salt == null ? null : salt.clone();
    }

    public void setSalt(byte[] salt, int offset, int length)
    {
        // Keeps its own copy of salt from offset up to offset + length; a negative length makes
        // copyOfRange throw IllegalArgumentException.
        this.salt = Arrays.copyOfRange(salt, offset, offset + length);
    }

    public byte[] getDERAlgorithmID()
    {
        try {
            // Encodes the digest's OID with an explicit NULL parameters field.
            return new AlgorithmIdentifier(HMAC_OIDS.get(digestAlgorithm), DERNull.INSTANCE).getEncoded(ASN1Encoding.DER);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object clone()
    {
        try {
            MacParameters other = (MacParameters)super.clone();
            // super.clone shares the final module and digest name; only the salt needs a fresh
            // copy, which getSalt provides, or null.
            other.salt = getSalt();
            return other;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
