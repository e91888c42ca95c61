/*
 * Hosts the token issuance tab in R.id.root_fragment. On first creation it restores a child class
 * saved under "resumeFragmnetTs", together with argument bundles for TsWaitFragment and
 * ErrorFragment; otherwise it starts at TsStartFragment. An ErrorFragment child is also replaced
 * by TsStartFragment. A TsCompFragment child becomes TsWaitFragment when
 * tabActivity.tsChangeRequired is set.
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
import jp.co.renriza.common.ErrorFragment;

/**
 * トークン発行タブ.
 *
 */
public class RootTsTabFragment extends BaseFragment {
	@Override
	public boolean backOnFragment() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.root_fragment);
		// true is returned for these four screens; any other child, such as TsWaitFragment, gets
		// false.
		if (fragment instanceof TsCompFragment ||
			fragment instanceof TsFragment ||
			fragment instanceof TsStartFragment ||
			fragment instanceof ErrorFragment) {
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.tab_root, container, false);

		// FMを取得
		FragmentManager fm = getChildFragmentManager();

		// Fragmentの指定
		Fragment currentFragment = fm.findFragmentById(R.id.root_fragment);
		Fragment fragment = null;

		if (currentFragment == null) {
			// アプリケーションデータを取得
			Intent intent = tabActivity.getAppObj().getIntent();

			Class<?> fragmentClass = (Class<?>)intent.getSerializableExtra("resumeFragmnetTs");
			// The key is removed right after reading, so the saved screen is restored only once.
			intent.removeExtra("resumeFragmnetTs");
			if (fragmentClass != null) {
				try {
					//再開対象のフラグメントがある場合
					Bundle dataBundle = null;

					// Only these two classes carry saved argument bundles, matched by simple name,
					// and each bundle is removed after it is read.
					if (fragmentClass.getSimpleName().equals("TsWaitFragment")) {
						dataBundle = intent.getBundleExtra("bundleNameTsWait");
						intent.removeExtra("bundleNameTsWait");
					}
					if (fragmentClass.getSimpleName().equals("ErrorFragment")) {
						dataBundle = intent.getBundleExtra("bundleNameError");
						intent.removeExtra("bundleNameError");
					}

					// If instantiation throws, the empty catch blocks leave currentFragment null,
					// so the code below starts TsStartFragment.
					fragment = (Fragment) fragmentClass.newInstance();

					if (dataBundle == null) {
						dataBundle = new Bundle();
					}
					// A restored fragment always gets arguments, an empty Bundle when none was
					// saved.
					fragment.setArguments(dataBundle);
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.root_fragment, fragment, "tabIdTs");
					ft.commit();
					// Returning here skips the default start logic below.
					return rootView;

				} catch (java.lang.InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}

		// Both an empty container and an ErrorFragment child restart the normal flow at
		// TsStartFragment.
		if (currentFragment == null || currentFragment instanceof ErrorFragment) {
			int viewPagerID = R.id.root_fragment;
			FragmentManager fmt = getChildFragmentManager();

			FragmentTransaction ft = fmt.beginTransaction();

			Fragment nextFragment = new TsStartFragment();


			//通常フロー
			ft.replace(viewPagerID, nextFragment,"tabIdTs");

			ft.commit();
		}

		if (currentFragment instanceof TsCompFragment) {
			// The flag is read from the tab activity and is not cleared here. While it stays set,
			// a TsCompFragment child is replaced with TsWaitFragment each time the view is
			// created.
			if (tabActivity.tsChangeRequired) {
				int viewPagerID = R.id.root_fragment;
				FragmentManager fmt = getChildFragmentManager();

				FragmentTransaction ft = fmt.beginTransaction();

				Fragment nextFragment = new TsWaitFragment();


				//通常フロー
				ft.replace(viewPagerID, nextFragment,"tabIdTs");

				ft.commit();

			}
		}
		return rootView;
	}
}
