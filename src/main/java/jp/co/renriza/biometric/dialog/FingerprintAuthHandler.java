/*
 * Receives fingerprint events and turns them into on-screen messages and a small set of result
 * codes for its Callback. startListening begins a scan with a fresh CancellationSignal, and
 * stopListening cancels it and sets selfCancelled. Help and failed-match events put a message in
 * errorView and schedule clearErrorRunnable 1600 ms later. Errors either map straight to a
 * callback code or, unless the scan was cancelled by this class, show the system text and report
 * code 1.
 */
package jp.co.renriza.biometric.dialog;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import jp.co.renriza.R;

/**
 * 指紋読み取りコールバック実装クラス。
 */
public class FingerprintAuthHandler extends FingerprintManagerCompat.AuthenticationCallback {

    /** 指紋マネージャー */
    private final FingerprintManagerCompat fingerprintManager;

    private final TextView errorView;

    private final Callback callback;

    /**
     * Replaced on each startListening and cleared to null by stopListening, so a second stop call
     * does nothing.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Set by stopListening and reset by startListening. It mutes the generic error path only.
     */
    private boolean selfCancelled;

    /** エラータイマ。 */
    private Runnable clearErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 1600 ms after the last showError call and blanks the message text.
            errorView.setTextColor(ContextCompat.getColor(errorView.getContext(), R.color.fingerprintError));
            errorView.setText("");
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Codes 5 and 7 return here before selfCancelled is checked, so they reach the callback
        // even after stopListening.
        switch (errorCode) {
            case 5:
                // Operation canceled
                callback.onError(90);
                return;
            case 7:
                // Too many attempts. Try again later.
                callback.onError(2);
                return;
        }
        // Every other error code is reported as 1, after the system message is shown, but only
        // when this class did not cancel the scan itself.
        if (!selfCancelled) {
            errorView.setText(errString);
            showError();
            callback.onError(1);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        errorView.setText(helpString);
        showError();
    }

    /** {@inheritDoc} */
    @Override
    public void onAuthenticationFailed() {
        // A print that does not match gives a fixed message and no callback, so scanning
        // continues.
        errorView.setText(R.string.FORMS71_MSG2);
        showError();
    }

    /**
     * コンストラクタ。
     *
     * @param fingerprintManager 指紋マネージャー
     * @param errorView          エラーメッセージビュー
     * @param callback           コールバック
     */
    FingerprintAuthHandler(FingerprintManagerCompat fingerprintManager,
                           @NonNull TextView errorView, @NonNull Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.errorView = errorView;
        this.callback = callback;
    }

    /**
     * エラー表示する。
     */
    private void showError() {
        errorView.setTextColor(ContextCompat.getColor(errorView.getContext(), R.color.fingerprintError));
        // Removing the pending clear first means repeated messages restart the 1600 ms delay
        // rather than being blanked early.
        errorView.removeCallbacks(clearErrorRunnable);
        errorView.postDelayed(clearErrorRunnable, 1600);
    }

    /** {@inheritDoc} */
    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Cancels any pending clear before telling the callback about success.
        errorView.removeCallbacks(clearErrorRunnable);
        callback.onSuccess();
    }

    /**
     * 指紋読み取り開始。
     */
    public void startListening() {
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Passes a null crypto object and flags 0, so this checks only that a known fingerprint
        // matched.
        fingerprintManager.authenticate(null, 0, cancellationSignal, this, null);
    }

    /**
     * 指紋読み取り終了。
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    interface Callback {
        void onSuccess();

        void onError(int errorCode);
    }
}
