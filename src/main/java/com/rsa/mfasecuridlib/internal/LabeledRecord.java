package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the server key request: the server's public key as a JWK string, kept in label.
 */
public class LabeledRecord extends ErrorResponse {
    @SerializedName("public_key")
    public String label;
}
