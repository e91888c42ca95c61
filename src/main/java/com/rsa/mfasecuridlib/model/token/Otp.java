/*
 * Holds a one-time code together with its remaining time, both immutable.
 */
package com.rsa.mfasecuridlib.model.token;

public class Otp {

    public final String otp;
    public final int timeRemaining;

    public Otp(String otp, int timeRemaining) {
        // Rejecting null here means getOtp never returns null.
        if (otp == null) {
            throw new NullPointerException();
        }
        this.otp = otp;
        this.timeRemaining = timeRemaining;
    }

    public String getOtp() {
        return otp;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

}
