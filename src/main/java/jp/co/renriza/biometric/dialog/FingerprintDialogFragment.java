/*
 * Shows a full-screen, transparent-background dialog that starts a fingerprint scan as soon as it
 * is built, and passes the result to a BiometricAuthCallback. The dialog acts as the Callback for
 * its FingerprintAuthHandler. Success, the cancel button, the back key and handler errors all stop
 * the scan, dismiss the dialog and notify the listener. The listener comes from the host context
 * in onAttach or from setListener, and is cleared on detach, so results after detach reach no one.
 */
package jp.co.renriza.biometric.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.renriza.R;
import jp.co.renriza.biometric.BiometricAuthCallback;

/**
 * 指紋認証画面表示クラス。
 *
 */
public class FingerprintDialogFragment extends DialogFragment implements FingerprintAuthHandler.Callback {

    private BiometricAuthCallback listener;
    private FingerprintAuthHandler authHandler;

    /**
     * Bound to the main looper so the delayed dismissal in onError runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, otherwise the window
        // rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_fingerprint);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = dialog.findViewById(R.id.titleTextView);
        title.setText(getString(R.string.FINGERPRINT_DIALOG_MESSAGE, getString(R.string.app_name)));

        // The cancel button stops scanning before dismissing and then reports code 90.
        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authHandler.stopListening();
                dismiss();
                if (listener != null) {
                    listener.onAuthError(90);
                }
            }
        });

        // Touches outside and the default back handling cannot close the dialog, so every exit
        // path goes through code that stops the scan and tells the listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_UP of the back key is handled, so one press gives one
                // stop-and-report and not two.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    authHandler.stopListening();
                    dismiss();
                    if (listener != null) {
                        listener.onAuthError(90);
                    }
                }
                // Returning false leaves the key event unconsumed. Because the dialog is not
                // cancelable, this does not close it a second time.
                return false;
            }
        });

        androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(getContext());
        authHandler = new FingerprintAuthHandler(fingerprintManager, (TextView) dialog.findViewById(R.id.errorTextView), this);
        // Scanning starts here, when the dialog is created, not when it becomes visible.
        authHandler.startListening();

        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that implements BiometricAuthCallback becomes the listener. Otherwise the
        // listener stays as set by setListener, which may also be null.
        if (context != null && context instanceof BiometricAuthCallback) {
            this.listener = (BiometricAuthCallback) context;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSuccess() {
        // The scan is stopped before dismiss so that onDestroyView finds authHandler already null.
        stopAuthHandler();
        dismiss();
        if (listener != null) {
            listener.onAuthSuccess();
        }
    }

    /**
     * 指紋読み取りリスナ登録。
     *
     * @param listener 指紋認証コールバック。
     */
    public void setListener(BiometricAuthCallback listener) {
        this.listener = listener;
    }

    /**
     * 指紋読み取りを停止する。
     */
    public void stopAuthHandler() {
        // The null check lets this run more than once, for example from onSuccess and then
        // onDestroyView.
        if (authHandler != null) {
            authHandler.stopListening();
        }
        // Nulling the field makes later stopAuthHandler calls do nothing.
        authHandler = null;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        int sdkInt = Build.VERSION.SDK_INT;
    }

    /** {@inheritDoc} */
    @Override
    public void onDetach() {
        super.onDetach();
        // Later results still dismiss the dialog but notify no one.
        listener = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        // Stops the scan whenever the view goes away, including when the dialog is closed by a
        // path that did not stop it.
        stopAuthHandler();
        super.onDestroyView();
    }

    /** {@inheritDoc} */
    @Override
    public void onError(final int invalid) {
        // Code 2 dismisses at once and forwards 2 unchanged to the listener.
        if (2 == invalid) {
            stopAuthHandler();
            dismiss();
            if (listener != null) {
                listener.onAuthError(invalid);
            }
        } else {
            // Any other code waits 2000 ms, which leaves the handler's message on screen, then
            // dismisses and reports 90 whatever code came in.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAuthHandler();
                    dismiss();
                    if (listener != null) {
                        listener.onAuthError(90);
                    }
                }
            }, 2000L);
        }
    }
}
