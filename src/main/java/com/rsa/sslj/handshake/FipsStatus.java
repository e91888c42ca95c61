/*
 * Decides once, at class load, whether FIPS 140 support is usable: it checks
 * FipsProvider.jsafeAvailable, then asks FipsSupport for compliance. If that check throws, the
 * error text is kept, and every later isFipsEnabled call throws SslRuntimeException instead of
 * answering.
 */
package com.rsa.sslj.handshake;

public final class FipsStatus
{
    private final static boolean fipsAvailable;

    private static boolean fipsInitFailed = false;
    private static String fipsInitErrorMessage = "";

    static {
        fipsAvailable = detectFipsSupport();
    }

    private FipsStatus() {

    }
    
    public static boolean isFipsEnabled() {
        if(fipsInitFailed){
            throw new SslRuntimeException(fipsInitErrorMessage);
        }
        return fipsAvailable;
    }

    private static boolean detectFipsSupport()
    {  
        if(!FipsProvider.jsafeAvailable)
           return false;

        try {
            return com.rsa.jsse.FipsSupport.isFIPS140Compliant();
        } catch (Throwable t) {
            fipsInitErrorMessage += t.getMessage();
            fipsInitFailed = true;
            return false;
        }
    }
}
