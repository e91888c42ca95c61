/*
 * Requests a server transaction for the selected RSA SecurID token by generating a one-time code
 * and sending it with the token serial, then turns the reply into either stored transaction data
 * or an error screen. startOtpRequest resolves the server URLs and starts the inner
 * OtpRequestTask, whose background step generates the code, posts it and hands the reply stream to
 * parseResponse. parseResponse keeps the raw bytes and maps the two-character status to an
 * internal code. onFinished then either decodes the payload and opens TabActivity, or passes the
 * code to handleErrorCode, which picks a message and calls showError. The errorCode and
 * responseBytes fields carry state across these steps, and wipeResponse resets them.
 */
package jp.co.renriza.biometrics;

import android.content.Intent;
import android.util.Base64;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;

public class OtpAuthenticator {
    /**
     * Captured once in the constructor, so a later change of the selected token is not seen by
     * this instance.
     */
    private TokenInfo tokenInfo;
    private BaseActivity activity;
    /**
     * Set by startOtpRequest or resumeRequest and cleared by showError, so cancelRequest acts only
     * while a request is owned.
     */
    private OtpRequestTask task;
    /**
     * Reply re-encoded as Shift-JIS: bytes 0-1 hold the status, bytes 2-11 the transaction id, and
     * the rest a Base64 payload; wipeResponse zeroes it.
     */
    private byte[] responseBytes;
    /**
     * An empty string means no error so far; A6xx codes come from transport and length checks,
     * S6xx from the server status, and A999 from local failures.
     */
    private String errorCode;

    public OtpAuthenticator(BaseActivity activity) {
        this.tokenInfo = activity.getAppObj().getSelectedTokenInfo();
        this.activity = activity;
    }

    /**
     * Copies length bytes from offset, decodes them as Shift-JIS and trims; a blank result gives
     * null, and a decoding failure gives null and records A999. The caller must keep offset +
     * length within the array, or the copy loop throws.
     */
    private String readString(byte[] bytes, int offset, int length) {
        byte[] buffer = new byte[length];

        for (int i = 0; i < length; i++) {
            buffer[i] = bytes[i + offset];
        }

        String result;
        try {
            result = new String(buffer, "Shift-JIS").trim();
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            return null;
        }

        if (SecurityUtils.isNullOrEmpty(result)) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Runs on the request's background thread and leaves its result only in errorCode and
     * responseBytes, which onFinished reads afterwards.
     */
    private void parseResponse(InputStream stream) {
        // Shadows the field: branches that set this local fall through to the final copy into the
        // field, while branches that set this.errorCode return at once.
        String errorCode;

        if (stream == null) {
            errorCode = "A600";
        } else {
            try {
                // Re-encoding makes the length checks below count bytes, so the fixed 2- and
                // 10-byte fields line up with the offsets used in onFinished.
                responseBytes = TokenDataHelper.readStreamAsString(stream).getBytes("Shift-JIS");
            } catch (UnsupportedEncodingException e) {
                this.errorCode = "A999";
                return;
            } catch (IOException e) {
                this.errorCode = "A999";
                return;
            }

            if (responseBytes.length < 2) {
                this.errorCode = "A601";
                return;
            }

            String errcd = readString(responseBytes, 0, 2);
            // Order matters, because OK is tested by length before success: "OK" alone gives A602,
            // "OK" plus up to 10 more bytes gives A601, and only 13 or more bytes reach the
            // success branch.
            if ("OK".equals(errcd) && responseBytes.length == 2) {
                errorCode = "A602";
            } else if ("OK".equals(errcd) && responseBytes.length <= 12) {
                this.errorCode = "A601";
                return;
            } else if (!"OK".equals(errcd) && responseBytes.length > 2) {
                errorCode = "A603";
            } else if ("OK".equals(errcd)) {
                errorCode = "";
            } else if ("A1".equals(errcd)) {
                errorCode = "S6A1";
            } else if ("A2".equals(errcd)) {
                errorCode = "S6A2";
            } else if ("A3".equals(errcd)) {
                errorCode = "S6A3";
            } else if ("A6".equals(errcd)) {
                errorCode = "S6A6";
            } else if ("B3".equals(errcd)) {
                errorCode = "S6B3";
            } else if ("B5".equals(errcd)) {
                errorCode = "S6B5";
            } else if ("B6".equals(errcd)) {
                errorCode = "S6B6";
            } else if ("D2".equals(errcd)) {
                errorCode = "S6D2";
            } else if ("E2".equals(errcd)) {
                errorCode = "S6E2";
            } else if ("E3".equals(errcd)) {
                errorCode = "S6E3";
            } else if ("G1".equals(errcd)) {
                errorCode = "S6G1";
            } else if ("H1".equals(errcd)) {
                errorCode = "S6H1";
            } else if ("H2".equals(errcd)) {
                // The sleep blocks only the background thread running this parse; getTimeRemaining
                // is multiplied by 1000 because Thread.sleep takes milliseconds.
                try {
                    // Wait until the current token code has expired
                    Thread.sleep(new AndroidSecurIDLib(this.activity).getOtp(tokenInfo.getSerialNumber(), new byte[0])
                            .getTimeRemaining() * 1000);
                } catch (SecurIDLibException e) {
                    this.errorCode = "A999";
                    return;
                } catch (InterruptedException e) {
                    this.errorCode = "A999";
                    return;
                }
                errorCode = "S6H2";
            } else if ("H9".equals(errcd)) {
                errorCode = "S6H9";
            } else if ("J5".equals(errcd)) {
                errorCode = "S6J5";
            } else if ("K1".equals(errcd)) {
                errorCode = "S6K1";
            } else if ("EX".equals(errcd)) {
                errorCode = "S6EX";
            } else {
                // Unlisted statuses still get the S6 prefix, e.g. "Z9" becomes S6Z9, and are
                // handled by the generic S6 branch in handleErrorCode.
                errorCode = "S6" + errcd;
            }
        }

        this.errorCode = errorCode;
    }

    /**
     * Maps errorCode to a message, extra strings and four flags for showError; S6J5 navigates
     * instead and shows no error.
     */
    private void handleErrorCode() {
        ArrayList<String> errors = new ArrayList<String>();

        // Session data is dropped for A999, for S6K1, and for an empty code, which is itself
        // turned into A999 below.
        if (SecurityUtils.isNullOrEmpty(errorCode) ||
                "S6K1".equals(errorCode) ||
                "A999".equals(errorCode)) {
            TokenDataHelper.clearAllSessionData();
        }

        // Recursing with A999 reuses that branch; the session data is cleared here and again in
        // the recursive call.
        if (SecurityUtils.isNullOrEmpty(errorCode)) {
            errorCode = "A999";
            handleErrorCode();
        } else if ("A600".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET3_A100),
                    errors,
                    true, false, false, false
            );
        } else if ("A601".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("A602".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("A603".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6A1".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6A2".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A002),
                    errors,
                    true, false, false, false
            );
        } else if ("S6A3".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A002),
                    errors,
                    true, false, false, false
            );
        } else if ("S6A6".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A6),
                    errors,
                    true, false, false, false
            );
        } else if ("S6B3".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_B3),
                    errors,
                    true, false, false, false
            );
        } else if ("S6B5".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_B5_2),
                    errors,
                    true, false, false, false
            );
        } else if ("S6B6".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6D2".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6E2".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_E2),
                    errors,
                    true, false, false, false
            );
        } else if ("S6E3".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_E3),
                    errors,
                    true, false, false, false
            );
        } else if ("S6G1".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6H1".equals(errorCode)) {
            // The message depends on the token's PIN mode, the same "0" test used when generating
            // the code.
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    "0".equals(tokenInfo.getPinMode()) ? activity.getString(R.string.SEH_ET1_H1) : activity.getString(R.string.SEH_ET1_H1_2),
                    errors,
                    true, false, false, false
            );
        } else if ("S6H2".equals(errorCode)) {
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET1_H2),
                    errors,
                    true, false, false, false
            );
        } else if ("S6H9".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    true, false, false, false
            );
        } else if ("S6J5".equals(errorCode)) {
            // Returns to the tab screen with the tab extra set to tabIdTs rather than showing an
            // error.
            Intent intent = new Intent(activity, TabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(String.valueOf(android.R.id.tabhost), "tabIdTs");
            activity.showActivityNoAnime(intent);
        } else if ("S6K1".equals(errorCode)) {
            // The app version is shown in the message; when it is blank the case falls back to
            // A999.
            String lowestVer = activity.getAppObj().getAppVersion();
            if (SecurityUtils.isNullOrEmpty(lowestVer)) {
                errorCode = "A999";
                handleErrorCode();
            } else {
                errors.add(lowestVer);
                errors.add(errorCode);
                showError(
                        activity.getString(R.string.SEH_ET1_K1),
                        errors,
                        false, true, true, true
                );
            }
        } else if ("S6EX".equals(errorCode)) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    true, false, false, false
            );
        } else if (errorCode.startsWith("S6")) {
            errors.add(activity.getString(R.string.S60_UPDATE_NAME));
            errors.add(errorCode);
            showError(
                    activity.getString(R.string.SEH_ET2_A001),
                    errors,
                    false, false, true, true
            );
        } else {
            // The A999 path passes an empty errors list, so no code is shown with this message.
            showError(
                    activity.getString(R.string.SEH_ET6_A999),
                    errors,
                    false, false, true, true
            );
        }
    }

    /**
     * Wipes the reply and drops the task before showing the error, so the reply bytes are cleared
     * and cancelRequest no longer reaches the task.
     */
    private void showError(String message, ArrayList<String> errors, boolean showPin, boolean showVersionUpdate, boolean goHome, boolean showForm) {
        wipeResponse();
        this.task = null;
        activity.showErrorActivity(message, errors, showPin, showVersionUpdate, goHome, showForm);
    }

    /**
     * Zeroes the buffer in place before dropping the reference, and resets errorCode to the
     * no-error state for the next request.
     */
    private void wipeResponse() {
        errorCode = "";
        if (responseBytes != null) {
            for (int i = 0; i < responseBytes.length; i++) {
                responseBytes[i] = 0;
            }
            responseBytes = null;
        }
    }

    /**
     * If the URLs cannot be refreshed, no task is created and the generic A999 message is shown
     * directly.
     */
    public void startOtpRequest() {
        Map<String, String> tsUrls;

        try {
            tsUrls = TokenDataHelper.refreshTokenUrls(activity.getAppObj(), tokenInfo);
        } catch (OtpException e) {
            showError(
                    activity.getString(R.string.SEH_ET6_A999),
                    new ArrayList<String>(),
                    false, false, true, true
            );
            return;
        }

        task = new OtpRequestTask(activity, tsUrls);
        task.start();
    }

    /**
     * Only dismisses the task's active dialog; the result handling stays with the task's own
     * cancellation checks.
     */
    public void cancelRequest() {
        if (task != null) {
            task.dismissActiveDialog();
        }
    }

    /**
     * Adopts a task still running in the manager and attaches the current activity. As an inner
     * class, the adopted task keeps using the fields of the authenticator that created it.
     */
    public void resumeRequest() {
        OtpRequestTask anotherTask = activity.getAppObj().getManager().findRunningTask(OtpRequestTask.class);
        if (anotherTask != null) {
            this.task = anotherTask;
            this.task.attachActivity(this.activity);
        }
    }

    /**
     * Inner class, so parseResponse, wipeResponse and errorCode used here act on the enclosing
     * authenticator.
     */
    public class OtpRequestTask extends NetworkRequest {
        Map<String, String> parameters;
        String otpValue;
        ServerUrlConfig httpSession;

        public OtpRequestTask(BaseActivity activity, Map<String, String> params) {
            super(activity);
            parameters = params;
        }

        /**
         * Clears the previous reply and error, and the app's stored TS info, before each run.
         */
        @Override
        protected void markRunning() {
            super.markRunning();
            wipeResponse();
            activity.getAppObj().clearTsInfo();
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // An incomplete URL map is returned as an error, which onFinished turns into A999.
            if (TokenDataHelper.isUrlMapIncomplete(parameters)) {
                return new OtpException();
            }
            httpSession = new ServerUrlConfig(parameters);

            try {
                final AndroidSecurIDLib lib = new AndroidSecurIDLib(activity);
                // PIN mode "0" uses an empty PIN; otherwise a clone of the stored PIN is passed,
                // so the library gets its own copy of the array.
                otpValue = ("0".equals(tokenInfo.getPinMode()) ? lib.getOtp(tokenInfo.getSerialNumber(), new byte[0]) : lib.getOtp(tokenInfo.getSerialNumber(), (byte[]) activity.getAppObj().getPin().clone())).getOtp();
            } catch (SecurIDLibException e) {
                return e;
            }
            try {
                // replaceFirst("0*", "") strips leading zeros from the serial, e.g. "000123"
                // becomes "123"; both values are URL-encoded as Shift-JIS.
                String postEncording = "?type=15&serial=" + java.net.URLEncoder.encode(tokenInfo.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS") + "&tokencode=" + java.net.URLEncoder.encode(otpValue, "Shift-JIS");
                // FAIL is recorded as A600, CANCEL leaves errorCode untouched, and other results
                // are parsed unless the task was cancelled meanwhile.
                switch (requestWithValue(httpSession,postEncording)){
                    case FAIL:
                        errorCode = "A600";
                        break;
                    case CANCEL:
                        break;
                    default:
                        if (isCancelled()) {
                            break;
                        }
                        parseResponse(httpSession.getInputStream());
                        break;
                }
                return null;
            } catch (MalformedURLException e) {
                return e;
            } catch (UnsupportedEncodingException e) {
                return e;
            } finally {
                // Releases the session on every path out of the request, including early returns
                // and thrown exceptions.
                if (httpSession != null) {
                    httpSession.release();
                }
            }
        }

        @Override
        protected void onFinished(Throwable error) {
            super.onFinished(error);

            if (error != null) {
                errorCode = "A999";
            }

            // An empty code here means parseResponse saw OK with more than 12 bytes, so the
            // offsets below fall inside the reply.
            if (SecurityUtils.isNullOrEmpty(errorCode)) {
                String txnId = readString(responseBytes, 2, 10);
                if (!SecurityUtils.isNullOrEmpty(txnId)) {
                    try {
                        byte[] tdpBytes = Base64.decode(readString(responseBytes, 12, responseBytes.length - 12), Base64.DEFAULT);
                        byte[] tdpData = (byte[]) (new AndroidSecurIDLib(activity)).getDataFromTdp(tdpBytes).get("tdpTransactionData");
                        String tdpStr = new String(tdpData, "UTF-8");
                        // The -1 limit keeps trailing empty fields, so "a\tb\t\t\t" still yields
                        // five values and passes the count check.
                        String[] tdpVals = tdpStr.split("\t", -1);
                        // Fields 0 and 1 are required; fields 3 and 4 must be both set or both empty
                        if (tdpVals == null || tdpVals.length != 5 || SecurityUtils.isNullOrEmpty(tdpVals[0]) || SecurityUtils.isNullOrEmpty(tdpVals[1]) || (SecurityUtils.isNullOrEmpty(tdpVals[3]) && !SecurityUtils.isNullOrEmpty(tdpVals[4])) || (!SecurityUtils.isNullOrEmpty(tdpVals[3]) && SecurityUtils.isNullOrEmpty(tdpVals[4]))) {
                            errorCode = "A999";
                            handleErrorCode();
                        } else {
                            // Success path: the transaction id and raw TDP bytes are stored on the
                            // app object before switching to the tab screen.
                            activity.getAppObj().setTransactionId(txnId);
                            activity.getAppObj().setTdpData(tdpData);
                            Intent intent = new Intent(activity, TabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.showActivityNoAnime(intent);
                            return;
                        }
                        // Returns after a failed validation, which has already reported A999, so
                        // the error is not handled a second time below.
                        return;
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // handled below as A999
                    } catch (SecurIDLibException securIDLibException) {
                        // handled below as A999
                    } catch (UnsupportedEncodingException unsupportedEncodingException) {
                        // handled below as A999
                    }
                }
                // Reached when the transaction id is blank or decoding threw, e.g. an
                // IllegalArgumentException from Base64.decode on malformed input.
                errorCode = "A999";
            }
            handleErrorCode();
        }
    }
}
