/*
 * Holds process-wide JSAFE JCE provider instances and switches CryptoJ into the mode used for
 * FIPS. getJsafeProvider and getNonFipsProvider each build their provider lazily and cache it in a
 * static field, and all three methods are synchronized on the class so concurrent first calls
 * create one instance. initFips loads the native library from a raw resource, registers the cached
 * provider with java.security.Security when none named JsafeJCE exists, then sets the CryptoJ
 * mode, turning each failure into a numbered CryptoException.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.jsafe.android.AndroidFips140Loader;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.exception.CryptoException;

import java.security.Provider;
import java.security.Security;

public class CryptoProviders {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.OtpAuthMethodImpl";

    public static Provider jsafeProvider = null;

    public static Provider nonFipsProvider = null;

    public static synchronized Provider getJsafeProvider(){
        if(jsafeProvider==null){
            jsafeProvider = new JsafeJCE();
        }
        return jsafeProvider;
    }

    /**
     * Fails with code 102 when context is null and 100 when getIdentifier returns 0 for the raw
     * resource jcmandroidfips; the library is loaded only while AndroidFips140Loader reports it is
     * not loaded, so repeated calls skip that step.
     */
    public static synchronized void initFips(Context context) throws CryptoException {
        SecurIdHelper.logInfo(TAG, "init", "fips mode started");
        int id;
        if(context!=null)
            id = context.getResources().getIdentifier("jcmandroidfips", "raw", context.getPackageName());
        else{
            SecurIdHelper.logWarn(TAG, "init", "context is not provided to set FIPS140_MODE");
            throw new CryptoException(102);
        }
        if (id == 0) {
            SecurIdHelper.logWarn(TAG, "init", "resource not found for FIPS140_MODE");
            throw new CryptoException(100);
        }
        if(!AndroidFips140Loader.isLoaded()) {
            SecurIdHelper.logInfo(TAG, "loadFipsMode", "load android fips library");
            AndroidFips140Loader.load(context, id);
        }

        Provider myCryptoProvider = getJsafeProvider();
        SecurIdHelper.logInfo(TAG, "installProvider", "installing crypto provider " + "JsafeJCE");

        // look up an already registered provider
        Provider installedProvider  = Security.getProvider("JsafeJCE");
        if (installedProvider != null) {
            SecurIdHelper.logInfo(TAG, "installProvider", "provider is found");
        }
        else {
            // provider is not already installed so install it
            try {
                Security.addProvider(myCryptoProvider);
            }
            catch (Exception e) {
                SecurIdHelper.logErrorWithCause(TAG, "security issue", e);
                throw new CryptoException(103);
            }
        }

        try {
            // A JSAFE_InvalidUseException here becomes code 101, after the provider has already
            // been registered.
            CryptoJ.setMode(0);
        } catch (JSAFE_InvalidUseException e) {
            SecurIdHelper.logWarn(TAG, "init", "cryptoJ can't set FIPS140_MODE");
            throw new CryptoException(101);
        }
    }

    /**
     * Which provider is built is decided once, from isFIPS140Compliant at the first call; later
     * calls return the cached instance even if that state changes.
     */
    public static synchronized Provider getNonFipsProvider() {
        if(nonFipsProvider==null){
            if (CryptoJ.isFIPS140Compliant()) {
                SecurIdHelper.logVerbose(TAG, "getNonFipsProvider", "CryptoJ.isFIPS140Compliant() = true");
                nonFipsProvider = new JsafeJCE(new FIPS140Context(1));
            }
            else {
                SecurIdHelper.logVerbose(TAG, "getNonFipsProvider", "CryptoJ.isFIPS140Compliant() = false");
                nonFipsProvider = new JsafeJCE();
            }
        }
        return nonFipsProvider;
    }
}
