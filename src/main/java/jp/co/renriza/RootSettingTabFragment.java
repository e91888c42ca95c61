/*
 * Hosts the settings tab in the R.id.root_fragment container. onPause saves the current child
 * fragment's class in the app intent under "resumeFragmnetSetting". onCreateView reads and removes
 * that class to rebuild the same child, and otherwise shows DeleteTokenFragment or
 * SettingFragment. backOnFragment replaces deeper screens with SettingFragment, except for the
 * listed screens and while the privacy policy dialog is pending.
 */
package jp.co.renriza;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renriza.common.BaseFragment;

/**
 * 設定タブ.
 *
 */
public class RootSettingTabFragment extends BaseFragment {

	@Override
	public boolean backOnFragment() {
		// For SettingFragment and the two completion screens, false is returned and the stack is
		// left untouched.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.root_fragment);
		if (fragment instanceof SettingFragment) {
			return false;
		} else if (fragment instanceof ChangePinFragment.CompleteChangePinFragment) {
			return false;
		} else if (fragment instanceof SyncroConfFragment.CompleteSyncroFragment) {
			return false;
		}

		// While the privacy policy agreement is outstanding, back does nothing, so the user cannot
		// leave that flow this way.
		if (tabActivity.getIsShowPrivacyPolicyDialog()) {
			// プライバシーポリシーに未同意の場合はOFF(何もしない）
			return false;
		}

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any other child is replaced with a fresh SettingFragment, and true reports that back was
		// handled here; PrivacyPolicyFragment after acceptance is one example.
		ft.replace(R.id.root_fragment, new SettingFragment(), "tabIdSetting");
		ft.commit();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_root, container, false);

		// FMを取得
		FragmentManager fm = getChildFragmentManager();
		// Fragmentの指定
		Fragment currentFragment = fm.findFragmentById(R.id.root_fragment);

		// A child is added only when the container is empty, because after recreation the fragment
		// manager has already restored it.
		if (currentFragment == null) {
			FragmentTransaction ft;

			Intent intent = tabActivity.getAppObj().getIntent();
			Class<?> fragmentClass = (Class<?>)intent.getSerializableExtra("resumeFragmnetSetting");
			// The key is removed as soon as it is read, so a later recreation does not restore the
			// same screen again.
			intent.removeExtra("resumeFragmnetSetting");

			Fragment fragment = null;
			if (fragmentClass != null) {
				try {
					// Nested member classes such as ChangePinFragment.CompleteChangePinFragment
					// are built through getConstructor. If either way of building fails, fragment
					// stays null and the code falls back to the default choice.
					if (fragmentClass.isMemberClass()) {
						fragment = (Fragment)fragmentClass
								.getConstructor()
								.newInstance();
					} else {
						fragment = (Fragment) fragmentClass.newInstance();
					}
				} catch (Exception e) {
				}
			}

			if (fragment == null) {
				// DeleteTokenFragment is chosen only when returnDeleteTokenFlg is true and
				// deletedTokenFlg is false; every other case shows SettingFragment.
				if (intent.getBooleanExtra("returnDeleteTokenFlg", false) &&
						intent.getBooleanExtra("deletedTokenFlg", false) == false) {
					ft = fm.beginTransaction();
					ft.replace(R.id.root_fragment, new DeleteTokenFragment(), "tabIdSetting");
				} else {
					ft = fm.beginTransaction();
					ft.replace(R.id.root_fragment, new SettingFragment(), "tabIdSetting");
				}
			} else {
				ft = fm.beginTransaction();
				ft.replace(R.id.root_fragment, fragment, "tabIdSetting");
			}
			ft.commit();
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		Intent intent = tabActivity.getAppObj().getIntent();
		if (intent != null) {
			// The class stored here is what onCreateView reads back under the same key.
			intent.putExtra("resumeFragmnetSetting",
					getChildFragmentManager()
						.findFragmentById(R.id.root_fragment)
						.getClass());
		}
	}
}
