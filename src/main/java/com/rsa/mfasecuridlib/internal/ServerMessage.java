package com.rsa.mfasecuridlib.internal;

/**
 * POJO Class to hold data of a server message
 */
public class ServerMessage {
    /**
     * The fields stay null or 0 until set, and nothing here checks their values.
     */
    @b.b.c.e0.c_2("ee")
    public String encryptedPayload;
    @b.b.c.e0.c_2("oo")
    public int attempts;
    @b.b.c.e0.c_2("i")
    public String instanceKey;
    @b.b.c.e0.c_2("r")
    public int retryCount;
    @b.b.c.e0.c_2("w")
    public String sessionToken;
}
