/*
 * Holds a server message as Gson maps it: each field is read from and written under the JSON key
 * named in its annotation.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * POJO Class to hold data of a server message
 */
public class ServerMessage {
    @com.google.gson.annotations.SerializedName("ee")
    public String encryptedPayload;
    @com.google.gson.annotations.SerializedName("oo")
    public int attempts;
    @com.google.gson.annotations.SerializedName("i")
    public String instanceKey;
    @com.google.gson.annotations.SerializedName("r")
    public int retryCount;
    @com.google.gson.annotations.SerializedName("w")
    public String sessionToken;
}
