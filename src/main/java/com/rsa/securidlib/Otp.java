package com.rsa.securidlib;

/**
 * This class defines an OTP.
 *
 */
public final class Otp
{

    public String otp;
    public int timeRemaining;

    /**
     * Default constructor
     *
     * @param otp           the actual code string to be displayed
     * @param timeRemaining if applicable, the time before the code expires.
     */
    public Otp(String otp, int timeRemaining)
    {
        // Dereferences otp so that a null code fails here with NullPointerException.
        otp.getClass();
        this.otp = otp;
        this.timeRemaining = timeRemaining;
    }

    /**
     * Returns a String containing the OTP value.
     *
     * @return the OTP value
     */
    public String getOtp()
    {
        return otp;
    }

    /**
     * Returns the number of seconds left before the current code changes.
     *
     * @return the time remaining
     */
    public int getTimeRemaining()
    {
        return timeRemaining;
    }

    /**
     * this interface has been deprecated, calling this interface will always return null,
     * use <code>getOtp()</code> instead to get your token data.
     *
     * @return always null
     */
    public byte[] getLongOtp()
    {
        // Kept for compatibility; the long form is never produced.
        return null;
    }
}
