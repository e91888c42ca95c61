package com.rsa.mfasecuridlib.callback;

import com.rsa.mfasecuridlib.authenticator.Authenticator;

/** Callback for an asynchronous operation that provides the resulting {@link Authenticator} object.
 *
 */
public interface AuthenticatorCallback {

    /** Handles progress updates during the initialization of {@link Authenticator}
     *
     * @param progressCode The progress status code to be handled
     */
   void onProgress(int progressCode);

   /** Called when an {@link Authenticator} object is initialized.
    *
    * @param authenticator The initialized {@link Authenticator} object
    */
   void onSuccess(final Authenticator authenticator);

    /** Called if initialization of {@link Authenticator} has failed.
     *
     * @param errorCode The error type encountered
     */
   void onError(int errorCode);
}
