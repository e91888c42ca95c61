/*
 * Lets the user turn the app lock on or off and set a numeric lock code that is entered twice. The
 * current state comes from whether TokenDataHelper holds a stored lock code. It can be replaced by
 * values that onPause saved into the app object's intent, so typed codes and the toggle survive a
 * pause. The toggle button flips appLockEnabled and enables or disables both code fields. The
 * decide button, or Done on the confirmation field, calls processRun. processRun stores a hash of
 * the code or deletes it, then replaces the fragment with SettingFragment. Every handler first
 * checks and sets tabActivity.backKeyPressed so a second tap is ignored while the flag is set.
 */
package jp.co.renriza;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.security.util.SecurityUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class SettingAppLockFragment extends BaseFragment {

    private EditText codeEditText;
    private EditText confirmCodeEditText;
    /**
     * Holds the on/off state shown on screen. processRun reads it to choose between saving and
     * deleting the code, and onPause saves it into the intent.
     */
    private boolean appLockEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater
                .inflate(R.layout.activity_setting_app_lock, container, false);

        // The layout is given focus before closing the keyboard or submitting, which takes focus
        // away from the code fields.
        final LinearLayout l = (LinearLayout) rootView.findViewById(R.id.S19_linear_layout);

        getTitleLeftBtnForBack(rootView);

        getTitileRightBtnForManual(rootView).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The same guard starts each handler: if the flag is already set, return;
                        // otherwise set it and disable the tabs before acting.
                        if (tabActivity.backKeyPressed) {
                            return;
                        }
                        tabActivity.backKeyPressed = true;
                        tabActivity.setTabEnabled(false);

                        tabActivity.closeSoftKeyboad();

                        l.requestFocus();

                        String url = getString(R.string.MANUAL_URL_S19);
                        try {
                            openBrowser(url);
                            // CHECKSTYLE:OFF
                        } catch (OtpException e) {
                            // CHECKSTYLE:ON
                            TokenDataHelper.clearAllSessionData();
                            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        }

                    }
                });

        // 決定ボタン
        ButtonForImage decideBtn = (ButtonForImage) rootView.findViewById(R.id.S19_btn_decide);
        decideBtn.setText(this.getResources().getString(R.string.DECIDE_BUTTON));
        decideBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                tabActivity.closeSoftKeyboad();

                l.requestFocus();

                processRun(rootView);
            }
        });

        setTitleName(rootView, getResources().getString(R.string.S19_NAME));

        codeEditText = (EditText) rootView.findViewById(R.id.S19_et_app_lock_code);
        codeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabActivity.setTabView(View.GONE);
            }
        });
        // onCreateActionMode returns false, so the text-selection action mode never starts and no
        // copy or paste menu appears for the code field. The confirmation field gets the same
        // callback.
        codeEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Do nothing
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        confirmCodeEditText = (EditText) rootView.findViewById(R.id.S19_et_app_lock_code_conf);
        confirmCodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabActivity.setTabView(View.GONE);
            }
        });

        // Only the IME Done action submits. The processRun result is returned as the "handled"
        // value, so a failed validation returns false. Other actions are not consumed.
        confirmCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (tabActivity.backKeyPressed) {
                        return true;
                    }
                    tabActivity.backKeyPressed = true;
                    tabActivity.setTabEnabled(false);

                    tabActivity.closeSoftKeyboad();

                    l.requestFocus();

                    return processRun(rootView);
                }
                return false;
            }
        });
        confirmCodeEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Do nothing
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        // The stored code is checked only while the field is false. A non-null stored code means
        // the lock is on. A read failure shows the error activity and returns a null view.
        if (!appLockEnabled) {
            try {
                if (TokenDataHelper.getAppliLockCode() != null) {
                    appLockEnabled = true;
                } else {
                    appLockEnabled = false;
                }
                // CHECKSTYLE:OFF
            } catch (OtpException e) {
                // CHECKSTYLE:ON
                showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return null;
            }
        }

        // The values saved by onPause under string forms of the view ids are put back into the
        // fields. When no extra is present, getStringExtra gives null.
        Intent activityIntent = tabActivity.getAppObj().getIntent();
        codeEditText.setText(activityIntent
                .getStringExtra(String.valueOf(R.id.S19_et_app_lock_code)));
        confirmCodeEditText.setText(activityIntent
                .getStringExtra(String.valueOf(R.id.S19_et_app_lock_code_conf)));
        // The saved toggle state wins over the stored-code check. If no extra was saved, the value
        // just computed is kept as the default.
        appLockEnabled = activityIntent.getBooleanExtra(
                String.valueOf(R.id.S19_iv_app_lock), appLockEnabled);

        settingFontColor(l);
        updateLayout(rootView);

        // ロック状態ボタン
        final ButtonForImage appLock = (ButtonForImage) rootView.findViewById(R.id.S19_iv_app_lock);

        // The fields can be edited and focused only while the lock is on, and the button's
        // background matches the state.
        if (appLockEnabled) {
            codeEditText.setEnabled(true);
            codeEditText.setFocusable(true);
            codeEditText.setFocusableInTouchMode(true);
            confirmCodeEditText.setEnabled(true);
            confirmCodeEditText.setFocusable(true);
            confirmCodeEditText.setFocusableInTouchMode(true);
            appLock.setBackgroundResource(R.drawable.on);
        } else {
            codeEditText.setEnabled(false);
            codeEditText.setFocusable(false);
            codeEditText.setFocusableInTouchMode(false);
            confirmCodeEditText.setEnabled(false);
            confirmCodeEditText.setFocusable(false);
            confirmCodeEditText.setFocusableInTouchMode(false);
            appLock.setBackgroundResource(R.drawable.off);
        }

        appLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                // Turning the lock off also closes the keyboard. Either direction shows a dialog
                // with the message for the new state. Nothing is stored until processRun runs.
                if (appLockEnabled) {
                    tabActivity.closeSoftKeyboad();
                    appLockEnabled = false;
                    codeEditText.setEnabled(false);
                    codeEditText.setFocusable(false);
                    codeEditText.setFocusableInTouchMode(false);
                    confirmCodeEditText.setEnabled(false);
                    confirmCodeEditText.setFocusable(false);
                    confirmCodeEditText.setFocusableInTouchMode(false);
                    appLock.setBackgroundResource(R.drawable.off);

                    showErrorDialog(getResources().getString(R.string.FORMS19_MSG1), null);

                } else {
                    appLockEnabled = true;
                    codeEditText.setEnabled(true);
                    codeEditText.setFocusable(true);
                    codeEditText.setFocusableInTouchMode(true);
                    confirmCodeEditText.setEnabled(true);
                    confirmCodeEditText.setFocusable(true);
                    confirmCodeEditText.setFocusableInTouchMode(true);
                    appLock.setBackgroundResource(R.drawable.on);

                    showErrorDialog(getResources().getString(R.string.FORMS19_MSG2), null);

                }

            }
        });

        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S19_tv_description),
                true, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_layout_lock_on_off),
                false, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_tv_app_lock_code),
                false, false);
        tabActivity.setLayoutMarginWidthLevel2(codeEditText, false, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_tv_app_lock_code_conf),
                false, false);
        tabActivity.setLayoutMarginWidthLevel2(confirmCodeEditText, false, false);
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S19_tv_caution),
                false, false);
        tabActivity.setLayoutMarginWidthLevel2(decideBtn, false, true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field texts and the toggle state are written into the app object's intent, keyed by
        // view id, so onCreateView can restore them when the fragment is rebuilt.
        Intent activityIntent = tabActivity.getAppObj().getIntent();
        if (activityIntent != null) {
            activityIntent.putExtra(String.valueOf(R.id.S19_et_app_lock_code), codeEditText
                    .getText().toString());
            activityIntent.putExtra(String.valueOf(R.id.S19_et_app_lock_code_conf),
                    confirmCodeEditText.getText().toString());
            activityIntent.putExtra(String.valueOf(R.id.S19_iv_app_lock), appLockEnabled);
        }
    }

    /**
     * Shows the input-error dialog with a list holding the single entry "A914".
     */
    private void errorAction() {
        ArrayList<String> bbNumberList = new ArrayList<String>();
        bbNumberList.add("A914");
        showErrorDialog(getResources().getString(R.string.SEH_ET5_A001), bbNumberList);
    }

    /**
     * Saves or deletes the lock code according to appLockEnabled, then moves to the settings
     * screen. It returns false only when validation fails. Every error path shows the error
     * activity and returns true without navigating.
     */
    private boolean processRun(View v) {

        // チェック
        try {

            if (appLockEnabled) {
                EditText code = (EditText) v.findViewById(R.id.S19_et_app_lock_code);
                EditText codeConf = (EditText) v.findViewById(R.id.S19_et_app_lock_code_conf);

                String appLockCode = code.getText().toString(); // 平文

                // The code is rejected if either field is empty, if the two fields differ, if it
                // contains a non-digit, or if it is longer than 32 characters. For example, "1234"
                // in both fields passes, while "12a4" or a confirmation of "1235" fails.
                if (SecurityUtils.isNullOrEmpty(code.getText().toString())
                        || SecurityUtils.isNullOrEmpty(codeConf.getText().toString())
                        || !code.getText().toString().equals(codeConf.getText().toString())
                        || !SecurityUtils.isDigitsOnly(code.getText().toString())
                        || code.length() > 32) {
                    errorAction();
                    return false;
                }

                try {
                    // Only the md5Hex result for the code's UTF-8 bytes is passed to
                    // updateAppliLockCode; the plain text is not stored. Each of the three
                    // exception types leads to the same error activity.
                    TokenDataHelper.updateAppliLockCode(SecurityUtils.md5Hex(appLockCode.getBytes("UTF-8")));
                    // CHECKSTYLE:OFF
                } catch (OtpException e) {
                    // CHECKSTYLE:ON
                    showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return true;
                } catch (UnsupportedEncodingException e1) {
                    showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return true;
                } catch (NoSuchAlgorithmException e2) {
                    showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return true;
                }
                appLockEnabled = true;

            } else {

                // With the lock off, any stored code is deleted. An OtpException from here reaches
                // the outer catch.
                TokenDataHelper.deleteAppliLockCode();
                appLockEnabled = false;

            }

        } catch (OtpException e) {
            showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return true;
        }

        // After a successful save or delete, SettingFragment replaces the content of root_fragment
        // under the tag "tabIdSetting", with an empty arguments bundle.
        Fragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_fragment, fragment, "tabIdSetting");
        transaction.commit();

        return true;
    }
}
