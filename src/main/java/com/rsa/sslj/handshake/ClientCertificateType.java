package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the ClientCertificateType enumeration.
 * From TLS 1.2 RFC section 7.4.4:
   enum {
         rsa_sign(1), dss_sign(2), rsa_fixed_dh(3), dss_fixed_dh(4),
         rsa_ephemeral_dh(5), dss_ephemeral_dh(6), ecdsa_sign(64),
         rsa_fixed_ecdh(65), ecdsa_fixed_ecdh(66), (255)
     } ClientCertificateType;
 */
public final class ClientCertificateType {

    /**
     * Must stay declared before the static block. The constructor registers into it, and static
     * initializers run in text order, so a later declaration would leave it null there.
     */
    private static final Map m = new HashMap(10);

    private byte code;
    private String name;
    private String keyAlgorithm;
    private String signatureAlgorithm;

    static final ClientCertificateType RSA;
    static final ClientCertificateType DSA;
    static final ClientCertificateType DH_RSA;
    static final ClientCertificateType DH_DSA;
    static final ClientCertificateType ECDSA;
    static final ClientCertificateType ECDH_RSA;
    static final ClientCertificateType ECDH_ECDSA;
    static final byte[] SUPPORTED_CODES;

    static {
        RSA         = new ClientCertificateType(1, "RSA", "RSA", "RSA");
        DSA         = new ClientCertificateType(2, "DSA", "DSA", "DSA");
        DH_RSA      = new ClientCertificateType(3, "DiffieHellman_RSA",
            "DiffieHellman", "RSA");
        DH_DSA      = new ClientCertificateType(4, "DiffieHellman_DSA",
            "DiffieHellman", "DSA");
        ECDSA       = new ClientCertificateType(64, "ECDSA", "ECDSA", "ECDSA");
        ECDH_RSA    = new ClientCertificateType(65, "ECDH_RSA", "ECDH", "RSA");
        ECDH_ECDSA  = new ClientCertificateType(66, "ECDH_ECDSA", "ECDH",
            "ECDSA");
        // Only these seven codes have instances. Codes such as 5 and 6 from the enum above are not
        // registered, so fromCode returns null for them.
        SUPPORTED_CODES = new byte[] {
            ECDSA.getCode(), RSA.getCode(), DSA.getCode(), ECDH_ECDSA.getCode(),
            ECDH_RSA.getCode(), DH_RSA.getCode(), DH_DSA.getCode()
        };
    }

    private ClientCertificateType( int code, String name,
                                   String keyAlgorithm,
                                   String signatureAlgorithm ) {
        // Every code used here is at most 66, so it fits a signed byte unchanged.
        this.code = (byte)code;
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        // Keyed by the wire code; a second type with the same code would replace the first.
        m.put( new Byte(this.code), this );
    }

    /**
     * Return a ClientCertificateType object given a wire code.
     * @param code The wire code
     * @return the ClientCertificateType object
     */
    public static ClientCertificateType fromCode( byte code ) {
        // Null for any code that is not registered.
        return (ClientCertificateType) m.get(new Byte(code));
    }

    /**
     * Return a list of ClientCertificateType objects given a list of wire codes
     * @param codes the wire codes
     * @return the list of ClientCertificateType objects
     */
    static ClientCertificateType[] fromCodes(byte[] codes) {
        // Null stays null. Unknown codes are skipped, so the result may be shorter than the input
        // or empty.
        if (codes == null) {
            return null;
        }
        List result = new ArrayList();
        for (int i = 0; i < codes.length; i++) {
            ClientCertificateType cct = fromCode(codes[i]);
            if (cct != null) {
                result.add(cct);
            }
        }
        return (ClientCertificateType[])result.toArray(
            new ClientCertificateType[0]);
    }

    /**
     * Build a string of supported key algorithm names given a list of
     * certificate type codes.
     * @param types The certificate type codes
     * @return list of the key algorithm names.
     */
    public static String[] keyAlgorithmNames(ClientCertificateType[] types) {
        // Null input gives an empty array. Duplicates are kept: {RSA, DH_RSA, DH_DSA} gives
        // {"RSA", "DiffieHellman", "DiffieHellman"}.
        List ssnames = new ArrayList();
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                ssnames.add(types[i].keyAlgorithm);
            }
        }
        return (String[])ssnames.toArray(new String[ssnames.size()]);
    }

    /**
     * Return the name of this ClientCertificateType.
     * @return the name
     */
    String getName() {
        return name;
    }

    /**
     * Return the wire code of this ClientCertificateType
     * @return the code
     */
    byte getCode() {
        return code;
    }

    /**
     * Return the signature algorithm of this ClientCertificateType
     * @return the signature algorithm
     */
    String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Return the key algorithm of this ClientCertificateType
     * @return the key algorithm
     */
    String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * Return the name of this ClientCertificateType
     * @return the name
     */
    @Override
    public String toString() {
        return name;
    }
}
