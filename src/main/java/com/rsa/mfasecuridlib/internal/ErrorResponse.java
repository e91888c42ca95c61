package com.rsa.mfasecuridlib.internal;

public class ErrorResponse
{
    @b.b.c.e0.c_2("errcode")
    private int errorCode;
    @b.b.c.e0.c_2("errmessage")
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
        this.errorMessage = null;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

}
