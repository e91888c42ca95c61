/*
 * Plain holder for an error reply, which Gson maps from the JSON fields errcode and errmessage; a
 * field absent from the JSON stays 0 or null.
 */
package com.rsa.mfasecuridlib.internal;

public class ErrorResponse
{
    @com.google.gson.annotations.SerializedName("errcode")
    private int errorCode;
    @com.google.gson.annotations.SerializedName("errmessage")
    private String errorMessage;

    public ErrorResponse(){}

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errCode)
    {
        errorCode = errCode;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

}
