/*
 * Turns a raw server reply into a typed response for a CommandCallback2. onError logs the
 * transport error code and forwards it unchanged. onSuccess parses the reply's token text as JSON
 * into responseClass and lets the owning BaseServerRequest see the parsed object first. It then
 * calls the listener's onSuccess when the error code is 0, or onFailure with the code remapped to
 * a fixed SDK value. With a null listener, parsing and handleResponse still run and only the
 * callbacks are skipped.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * Handles the server response
 */
public class ResponseHandler implements ErrorListener {
    public final BaseServerRequest manager;
    /**
     * Raw Class handed to JsonUtil; the parsed object must be an ErrorResponse or a subtype, or
     * the cast in onSuccess throws ClassCastException.
     */
    public final Class responseClass;
    public final CommandCallback2 listener;

    public ResponseHandler(BaseServerRequest manager, Class responseClass, CommandCallback2 listener) {
        this.manager = manager;
        this.responseClass = responseClass;
        this.listener = listener;
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(BaseServerRequest.TAG, "post error response : " + errorCode);
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    @Override
    public void onSuccess(TokenRecord7 response) {
        ErrorResponse temp = (ErrorResponse) JsonUtil.fromJson(response.token, responseClass);

        if (temp != null) {
            // handleResponse sees the server's own error code, because the remapping below
            // overwrites it on this same object afterwards.
            manager.handleResponse(temp);
            // Only a code of exactly 0 counts as success; any other value, positive or negative,
            // goes to the remapping branch.
            if (temp.getErrorCode() == 0) {
                if (listener != null) {
                    listener.onSuccess(temp);
                }
            } else {
                // The code is remapped only when a listener exists, so with no listener the
                // response keeps the server's code.
                if (listener != null) {
                    Integer serverCode = temp.getErrorCode();
                    // Map the server error code to an SDK error code
                    int transformedCode = 4240;
                    switch (serverCode) {
                        case -999:
                            transformedCode = 4271;
                            break;
                        case -998:
                            transformedCode = 4270;
                            break;
                        case -122:
                            transformedCode = 4269;
                            break;
                        case -40:
                            transformedCode = 4268;
                            break;
                        case -39:
                            transformedCode = 4267;
                            break;
                        case -38:
                            transformedCode = 4266;
                            break;
                        case -37:
                            transformedCode = 4265;
                            break;
                        case -36:
                            transformedCode = 4264;
                            break;
                        case -35:
                            transformedCode = 4263;
                            break;
                        case -34:
                            transformedCode = 4262;
                            break;
                        case -33:
                            transformedCode = 4261;
                            break;
                        case -32:
                            transformedCode = 4260;
                            break;
                        case -29:
                            transformedCode = 4259;
                            break;
                        case -28:
                            transformedCode = 4258;
                            break;
                        case -25:
                            transformedCode = 4257;
                            break;
                        case -23:
                            transformedCode = 4256;
                            break;
                        case -19:
                            transformedCode = 4255;
                            break;
                        case -16:
                            transformedCode = 4254;
                            break;
                        case -15:
                            transformedCode = 4253;
                            break;
                        case -14:
                            transformedCode = 4252;
                            break;
                        case -13:
                            transformedCode = 4251;
                            break;
                        case -12:
                            transformedCode = 4250;
                            break;
                        case -11:
                            transformedCode = 4249;
                            break;
                        case -10:
                            transformedCode = 4248;
                            break;
                        case -9:
                            transformedCode = 4247;
                            break;
                        case -8:
                            transformedCode = 4246;
                            break;
                        case -7:
                            transformedCode = 4245;
                            break;
                        case -6:
                            transformedCode = 4244;
                            break;
                        case -5:
                            transformedCode = 4243;
                            break;
                        case -4:
                            transformedCode = 4242;
                            break;
                        case -2:
                            transformedCode = 4241;
                            break;
                        case -1:
                            break;
                        case 0:
                            transformedCode = 0;
                            break;
                        case 1:
                        case 2:
                            transformedCode = 4220;
                            break;
                        case 3:
                            transformedCode = 4221;
                            break;
                        case 4:
                            transformedCode = 4222;
                            break;
                        case 5:
                            transformedCode = 4223;
                            break;
                        case 6:
                            transformedCode = 4224;
                            break;
                        case 7:
                            transformedCode = 4225;
                            break;
                        case 8:
                            transformedCode = 4226;
                            break;
                        case 9:
                            transformedCode = 4227;
                            break;
                        case 10:
                            transformedCode = 4228;
                            break;
                        case 11:
                            transformedCode = 4229;
                            break;
                        default:
                            transformedCode = 4299;
                            break;
                    }
                    // The listener receives the same object, with its error code replaced by the
                    // mapped value instead of the server's.
                    temp.setErrorCode(transformedCode);
                    listener.onFailure(temp);
                }
            }
        } else {
            // Reached when JsonUtil.fromJson returns null: the listener gets code 4240, and
            // handleResponse is not called.
            if (listener != null) {
                listener.onError(4240);
            }
        }
    }
}
