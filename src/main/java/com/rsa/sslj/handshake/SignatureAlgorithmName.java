package com.rsa.sslj.handshake;

/**
 * Brings key and signature algorithm names into the one spelling the handshake compares against:
 * "DH" becomes "DiffieHellman", "SHA256WITHRSA" becomes "SHA256withRSA".
 */
final class SignatureAlgorithmName
{
    private SignatureAlgorithmName()
    {
    }

    static String normalize(String name)
    {
        if (name.equals("DH"))
            return "DiffieHellman";
        int with = name.toUpperCase().indexOf("WITH");
        if (with > 0)
            return name.substring(0, with) + "with" + name.substring(with + 4);
        return name;
    }
}
