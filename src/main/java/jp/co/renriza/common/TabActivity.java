/*
 * Builds the main tabbed screen and chooses which tabs to show from the selected token's
 * provide-auth mode and the launch intent's flags. onCreate picks a tab set and a default tab and
 * passes them to setTabs, which rebuilds the tabs through tabAdd and restores the selected tab and
 * the recent-tab history from the application object's intent. setTabs also installs a tab-change
 * listener that closes the keyboard, recolors the tabs, records history and may start the
 * delete-confirmation, update-before-expiry or error screens. onPause writes that history back
 * into the application intent so the next setTabs can restore it. selectedTokenInfo is static, so
 * every instance shares it, and it is refreshed from the application object at several points.
 */
package jp.co.renriza.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.security.util.SecurityUtils;
import jp.co.renriza.DeleteTokenConfActivity;
import jp.co.renriza.InputPinActivity;
import jp.co.renriza.OtpFragment;
import jp.co.renriza.R;
import jp.co.renriza.RootSettingTabFragment;
import jp.co.renriza.RootTsTabFragment;
import jp.co.renriza.SelectTokenFragment;
import jp.co.renriza.SettingFragment;
import jp.co.renriza.TsWaitFragment;
import jp.co.renriza.UpdateBeforeExpiredActivity;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.DetectableKeyboardEventLayout;
import jp.co.renriza.view.TabIndicatorView;

/**
 * タブActivityクラス
 */
public class TabActivity extends BaseActivity {
	/** ワンタイムパスワード・表示タブのタグ */
	private static final String TAB_TAG_OTP = "tabIdOtp";
	/** ワンタイムパスワード・設定タブのタグ */
	private static final String TAB_TAG_SETTING = "tabIdSetting";
	/** トークン選択タブのタグ */
	private static final String TAB_TAG_SELECT_TOKEN = "tabIdSelectToken";

	/** 取引署名認証タブのタグ */
	private static final String TAB_TAG_TS = "tabIdTs";

	/** タブの初期化処理名(設定、トークン選択、OTPタブを追加する) */
	private static final String INIT_SETTING = "tabSetOtp";
	/** タブの初期化処理名(設定、トークン選択、OTP、取引署名認証タブを追加する) */
	private static final String INIT_SETTING_OTP_TS = "tabSetOtpTs";
	/** タブの初期化処理名(取引署名認証情報が存在する場合) */
	private static final String INIT_EXIST_TS_INFO = "tabExistTsInfo";

	/** タブホスト */
	private CustomFragmentTabHost tabHost;
	// 選択したワンタイムトークンのデータ格納(静的)
	private static TokenInfo selectedTokenInfo;

	/** 選択タブ履歴 */
	private TabsQueue tabsQueue = new TabsQueue(2);
	/** プライバシポリシー同意画面に遷移する場合のフラグ(true:遷移する場合) */
	private boolean isShowPrivacyPolicyDialog = false;
	// ソフトキーボードのイベントを検知
	private DetectableKeyboardEventLayout keyboardEventLayout;
	// 取引署名認証ID/Pwの削除完了で戻ってきたフラグ
	boolean returnDeleteTokenFlg = false;
	// ワンタイムトークンが削除された時のフラグ
	boolean deletedTokenFlg = false;
	// 取引署名認証タブを初期表示する時のフラグ
	boolean changeTsStartFlg = false;
	// 取引署名認証情報の取得が必要な場合のフラグ
	public boolean tsChangeRequired = false;
	// 画面遷移済みフラグ
	public boolean nextActivityStarted = false;

	// インプットメソッドマネージャー
	private InputMethodManager inputMethodManager;

	/** 選択タブ履歴クラス */
	/** タブ切替リスナー(CustomFragmentTabHost がこの画面を参照する) */
	public class TabActivityListener implements CustomFragmentTabHost.TabChangeListener {
		/**
		 * Holds the enclosing activity so the tab host that receives this listener through
		 * setListener can reach the screen.
		 */
		public final TabActivity tabActivity = TabActivity.this;
	}

	/**
	 * A bounded FIFO of tab tags; it is created with capacity 2, so it keeps only the last two
	 * selected tabs.
	 */
	public class TabsQueue extends ArrayBlockingQueue<String> {

		/**
		 * 選択タブ履歴クラス
		 * @param capacity 容量
		 */
		public TabsQueue(int capacity) {
			super(capacity);
		}

		/**
		 * オファー処理（容量超過時は最も古い要素を捨てて追加する）
		 * @param str 追加する文字列
		 * @return boolean 結果
		 */
		@Override
		public boolean offer(String str) {
			// When the queue is full, the plain offer fails, so the head (the oldest tag) is
			// removed and the offer is retried. Example: with [OTP, Setting] full, offering TS
			// polls OTP and leaves [Setting, TS].
			if (!super.offer(str)) {
				super.poll();
				return super.offer(str);
			} else {
				return true;
			}
		}
	}

	/**
	 * タブの設定情報タブの追加
	 * @param String tabInit 初期化処理名
	 * @param String defaultTag デフォルトのタブのタグ
	 */
	public void setTabs(String tabInit, String defaultTag)
			throws OtpException {
		Resources res = getResources();

		// Both arguments are required; a null or empty value throws OtpException, which onCreate
		// catches and turns into the error screen.
		if (SecurityUtils.isNullOrEmpty(tabInit)
				|| SecurityUtils.isNullOrEmpty(defaultTag)) {

			throw new OtpException();
		}

		// The layout must contain a CustomFragmentTabHost with the platform tabhost id. Storing it
		// here is what lets getTabHost and every later helper work, because they all read the
		// field.
		final CustomFragmentTabHost tab_host = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
		setTabHost(tab_host);

		tab_host.setListener(new TabActivityListener());


		// setup binds the fragment manager and the tabcontent container, and it has to run before
		// any addTab call.
		tab_host.setup(
				this,
				getSupportFragmentManager(),
				android.R.id.tabcontent);

		// Selecting index 0 and then clearing removes any tabs from an earlier call, so the tab
		// set below is rebuilt from empty rather than appended.
		getTabHost().setCurrentTab(0);


		getTabHost().clearAllTabs();

		// Tabs are always added in the order settings, token select, OTP, TS. Other methods rely
		// on that order: indexes 0 and 1 are shown or hidden together, and index 3 is treated as
		// the TS tab.
		if (INIT_SETTING.equals(tabInit)
				|| INIT_SETTING_OTP_TS.equals(tabInit)) {

			// Both branches add the same settings tab. They differ only in the back target:
			// SettingFragment when returning from a deletion that deleted no token, otherwise
			// null.
			if (returnDeleteTokenFlg && ! deletedTokenFlg) {
				// 設定タブ追加
				tabAdd(TAB_TAG_SETTING, getString(R.string.TAB_NAME_SETTING),
						RootSettingTabFragment.class, res.getDrawable(R.drawable.menu));
				// 設定を戻り先にする
				getAppObj().setBackClassName(SettingFragment.class.getName());

			} else {
				// 設定タブ追加
				tabAdd(TAB_TAG_SETTING, getString(R.string.TAB_NAME_SETTING),
						RootSettingTabFragment.class, res.getDrawable(R.drawable.menu));
				// nullにして初期化
				getAppObj().setBackClassName(null);
			}

			// トークン選択画面タブ追加
			tabAdd(TAB_TAG_SELECT_TOKEN,
					getString(R.string.TAB_NAME_SELECT_TOKEN),
					SelectTokenFragment.class,
					res.getDrawable(R.drawable.select));

			//表示タブ追加
			tabAdd(TAB_TAG_OTP,
					getString(R.string.TAB_NAME_OTP), OtpFragment.class, res
							.getDrawable(R.drawable.otp));

			// The TS tab label reads selectedTokenInfo, so a token must already be selected. A
			// useAuthMode of "0" gets the change label; any other value gets the plain TS label.
			if (INIT_SETTING_OTP_TS.equals(tabInit)) {
				// 取引署名認証タブ追加
				tabAdd(TAB_TAG_TS,
						"0".equals(selectedTokenInfo.getUseAuthMode())
								? getString(R.string.TAB_NAME_TS_CHANGE)
								: getString(R.string.TAB_NAME_TS),
						RootTsTabFragment.class,
						res.getDrawable(R.drawable.ts));
			}
		} else if (INIT_EXIST_TS_INFO.equals(tabInit)) {
			// Adds all four tabs and then hides the first two through changeTabTsInfoExist, which
			// needs at least two tabs to be present.
			tabAdd(TAB_TAG_SETTING, getString(R.string.TAB_NAME_SETTING),
					RootSettingTabFragment.class,
					res.getDrawable(R.drawable.menu));
			// トークン選択画面タブ追加
			tabAdd(TAB_TAG_SELECT_TOKEN,
					getString(R.string.TAB_NAME_SELECT_TOKEN),
					SelectTokenFragment.class,
					res.getDrawable(R.drawable.select));
			//表示タブ追加
			tabAdd(TAB_TAG_OTP,
					getString(R.string.TAB_NAME_OTP), OtpFragment.class, res
							.getDrawable(R.drawable.otp));

			// 取引署名認証タブ追加
			tabAdd(TAB_TAG_TS,
					getString(R.string.TAB_NAME_TS),
					RootTsTabFragment.class,
					res.getDrawable(R.drawable.ts));

			// 取引署名認証情報が既に登録済みの場合は、設定・トークン選択タブを非表示にする
			changeTabTsInfoExist();
		} else {
			throw new OtpException();
		}

		// The application object's intent outlives this activity and carries the saved tab and
		// history. getIntent() is only this activity's launch intent.
		Intent mainIntent = getAppObj().getIntent();
		// The saved tab tag and the history are keyed by the string form of the platform tabhost
		// and tabs resource ids.
		String savedTabTag = mainIntent.getStringExtra(String.valueOf(android.R.id.tabhost));
		if (savedTabTag != null) {
			// 初期表示タブの設定と一緒に、遷移前の選択タブ履歴もセットする
            Intent newIntent = getIntent();
            // resetTabSelectFlg comes from this activity's own launch intent and overrides any
            // saved tab with the default one.
            if (newIntent.getBooleanExtra("resetTabSelectFlg", false)) {
            	// タブ選択のリセットが指定されている場合はデフォルトのタブを選択する
            	getTabHost().setCurrentTabByTag(defaultTag);
            	tabsQueue.offer(defaultTag);
            } else {
            	// The current tab is set before the change listener is registered below, so
            	// restoring the initial tab never starts the disable, redirect or history logic.
            	getTabHost().setCurrentTabByTag(savedTabTag);
				// The history array is the one onPause wrote, oldest first, so replaying the
				// offers in order rebuilds the queue. A longer array keeps only its last two
				// entries.
				String[] moveTabsHistory = mainIntent.getStringArrayExtra(String.valueOf(android.R.id.tabs));
				if (moveTabsHistory != null) {
					// 遷移前の選択タブ履歴順に、本クラスの選択タブ履歴としてセットする
					for (String prevSelectedTabTag : moveTabsHistory) {
						tabsQueue.offer(prevSelectedTabTag);
					}
				} else {
					// 初期表示タブだけをタブ履歴に入れる
					tabsQueue.offer(savedTabTag);
				}
            }
		} else {
			getTabHost().setCurrentTabByTag(defaultTag);

			// 初期表示タブだけをタブ履歴に入れる
			tabsQueue.offer(defaultTag);
		}

		// The reset flag is removed from both intents so that it applies to one launch only.
		mainIntent.removeExtra("resetTabSelectFlg");
		getIntent().removeExtra("resetTabSelectFlg");

		// Runs on every user tab switch once the initial tab has been restored above.
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
                // 選択タブ間の移動が発生したため、ソフトキーボードを閉じる
                closeSoftKeyboad();

                // Recolors the tabs so the newly current tab gets the selected styling.
                setTabColors();

                // Records the switch; with capacity 2 the oldest entry falls off.
                tabsQueue.offer(tabId);

				// Re-reads the selection from the application object, because the token-select tab
				// may have changed it since onCreate.
				selectedTokenInfo = getAppObj().getSelectedTokenInfo();

	            // Selecting the TS tab disables every tab. When useAuthMode is "1" and no TS info
	            // is registered, tsChangeRequired is set for the TS screens to act on.
	            if (TAB_TAG_TS.equals(tabId)) {
					setTabEnabled(false); // 全タブ無効化
					if("1".equals(selectedTokenInfo.getUseAuthMode()) && ! getAppObj().isExistTsInfo()) {
		            	// 取引署名認証情報が存在しない場合、ここでフラグを立てる
		            	tsChangeRequired = true;
		            }
	            }

	            // Selecting the OTP tab also disables every tab and then checks the token. A token
	            // flagged as broken goes straight to the delete confirmation, and the return skips
	            // the expiration check.
	            if (TAB_TAG_OTP.equals(tabId)) {
					setTabEnabled(false); // 全タブ無効化
                    try {
                        if (selectedTokenInfo.getBrokenDataFlg()) {
                            // 選択トークンのデータに不備がある場合はトークン削除確認画面へ遷移する
                            nextActivityStarted = true;
                            Intent intent = new Intent(TabActivity.this, DeleteTokenConfActivity.class);
                            intent.putExtra("type", DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                            nextActivityLandscape(intent);
                            return;
                        }

                        // The branch is chosen by the ordinal of the expiration state: 0 stays, 1
                        // opens the update-before-expiry screen, 2 opens the delete confirmation,
                        // and any other value shows the error screen.
                        switch (TokenDataHelper.getExpirationState(selectedTokenInfo, TabActivity.this.getResources()).ordinal())  {
                            case 0:
                                // 遷移なし
                                break;

                            case 1:
                                // 有効期限前の更新画面へ遷移する
                                Intent intent = getAppObj().getIntent();
                                boolean isBiometricSuccess = intent.getBooleanExtra("successBiometrics", false);
                                String sequentialId = intent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_01));
                                String objectId = intent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_02));
                                String accessId = intent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_03));
                                String authData01 = intent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_04));
                                String authData02 = intent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_05));

                                intent = new Intent(TabActivity.this, UpdateBeforeExpiredActivity.class);
                                nextActivityStarted = true;
                                intent.putExtra("successBiometrics", isBiometricSuccess);
                                intent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), sequentialId);
                                intent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), objectId);
                                intent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), accessId);
                                intent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), authData01);
                                intent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), authData02);
                                nextActivityLandscape(intent);
                                break;

                            case 2:
                                // トークン削除確認画面へ遷移する
                                nextActivityStarted = true;
                                // Same start-type delete confirmation as the broken-data case, but
                                // here the biometric result and the five S10 input values are also
                                // forwarded.
                                Intent intentToConfTab = new Intent(TabActivity.this, DeleteTokenConfActivity.class);
                                intentToConfTab.putExtra("type", DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                                {
                                    Intent intent1 = getAppObj().getIntent();
                                    boolean isBiometricSuccess1 = intent1.getBooleanExtra("successBiometrics", false);
                                    intentToConfTab.putExtra("successBiometrics", isBiometricSuccess1);

                                    String sequentialId1 = intent1.getStringExtra(String.valueOf(R.id.S10_et_interface_input_01));
                                    String objectId1 = intent1.getStringExtra(String.valueOf(R.id.S10_et_interface_input_02));
                                    String accessId1 = intent1.getStringExtra(String.valueOf(R.id.S10_et_interface_input_03));
                                    String authData011 = intent1.getStringExtra(String.valueOf(R.id.S10_et_interface_input_04));
                                    String authData021 = intent1.getStringExtra(String.valueOf(R.id.S10_et_interface_input_05));
                                    intentToConfTab.putExtra(String.valueOf(R.id.S10_et_interface_input_01), sequentialId1);
                                    intentToConfTab.putExtra(String.valueOf(R.id.S10_et_interface_input_02), objectId1);
                                    intentToConfTab.putExtra(String.valueOf(R.id.S10_et_interface_input_03), accessId1);
                                    intentToConfTab.putExtra(String.valueOf(R.id.S10_et_interface_input_04), authData011);
                                    intentToConfTab.putExtra(String.valueOf(R.id.S10_et_interface_input_05), authData021);
                                }
                                nextActivityLandscape(intentToConfTab);
                                break;
                            default:
                                // Marking nextActivityStarted before the error screen records that
                                // this screen is being left.
                                nextActivityStarted = true;
                                showErrorActivity(getString(R.string.SEH_ET6_A999),
                                        null, false, false, true, true);
                                break;
                        }
                    } catch (OtpException e) {
                        // An OtpException from the expiration lookup ends the handler with the
                        // generic error screen.
                        showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        return;
                    }
	            }
			}
		});

		// The listener does not run for the initial tab, so the colors for the first display are
		// set here.
		setTabColors();
	}

	/**
	 * タブ追加
	 * @param String tabId タブID
	 * @param String tabTitle タブタイトル
	 * @param Class<?> fragment フラグメントクラス
	 * @param Drawable drawable タブアイコン
	 */
    protected void tabAdd(
            final String tabId,
            final String tabTitle,
            final Class<?> fragment,
            final Drawable drawable) {
    	// tabId becomes the tag used by setCurrentTabByTag, findFragmentByTag and the history
    	// queue.
    	TabHost.TabSpec new_tabspec = getTabHost().newTabSpec(tabId);
    	// With no drawable, the indicator is text only and the sizing below is skipped.
    	if(drawable == null){
        	new_tabspec.setIndicator(
        			new TabIndicatorView(getAppObj(), tabTitle, null));

    	} else {
        	// The cast requires the icon resources to be bitmap drawables; another drawable type
        	// would throw ClassCastException.
        	Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();

     		int dispWidth;

			// From API 30, the width is the window bounds minus the left and right system-bar
			// insets. Older versions use the default display's size.
			if (Build.VERSION.SDK_INT >= 30) {
				WindowMetrics windowMetrics = getWindow().getWindowManager().getCurrentWindowMetrics();
				WindowInsets windowInsets = windowMetrics.getWindowInsets();
				Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
				int insetsWidth = insets.left + insets.right;
				Rect bounds = windowMetrics.getBounds();
				dispWidth = bounds.width() - insetsWidth;
			} else {
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				Point dSize = new Point();
				disp.getSize(dSize);
				dispWidth = dSize.x;
			}

        	// Icons are square and sized from that width: a tablet uses one sixteenth and a phone
        	// one tenth. Example: a 1080 px phone width gives 108 px; a 1600 px tablet width gives
        	// 100 px.
        	int iconSize = 0;
        	if (isTablet()) {
	            iconSize = dispWidth / 16;
        	} else {
	            iconSize = dispWidth / 10;
        	}

        	// Scaling is non-filtered and forces a square, so a non-square source is stretched.
        	bmp = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, false);

        	new_tabspec.setIndicator(
        			new TabIndicatorView(getAppObj(), tabTitle, bmp));
    	}

    	// The tab's fragment is created from the class with no arguments.
    	getTabHost().addTab(new_tabspec, fragment, null);
    }

    /**
     * タブの色設定
     */
    private void setTabColors() {

        // Every indicator is first reset to unselected and then only the current one is switched
        // to selected. Each indicator must contain tabWidgetTextView and tabWidgetUnderLine, or
        // the casts and lookups fail.
        for (int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++) {
            getTabHost().getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_unselected_bg);
            ((TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(R.id.tabWidgetTextView)).setTextColor(getResources().getColor(R.color.tabunselected_text_color));
            ((FrameLayout) getTabHost().getTabWidget().getChildAt(i).findViewById(R.id.tabWidgetUnderLine)).setBackgroundColor(getResources().getColor(R.color.tab_unselected_under_line_color));
        }
        // Relies on getCurrentTab being a valid index of the tab widget's children, which holds
        // once at least one tab is added.
        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).setBackgroundResource(R.drawable.tab_selected_bg);
        ((TextView) getTabHost().getCurrentTabView().findViewById(R.id.tabWidgetTextView)).setTextColor(getResources().getColor(R.color.tabselected_text_color));
        ((FrameLayout) getTabHost().getCurrentTabView().findViewById(R.id.tabWidgetUnderLine)).setBackgroundColor(getResources().getColor(R.color.tab_selected_under_line_color));
    }

    /** [TS(取引署名認証)]のタブ追加 */
	public void addTsTab() {
		// Four or more tabs means the TS tab, the fourth in the fixed order, already exists, so a
		// second one is never added.
		if(getTabHost().getTabWidget().getChildCount() >= 4) {
    		return;
    	}
		Resources res = getResources();

    	tabAdd(TAB_TAG_TS, getString(R.string.TAB_NAME_TS_CHANGE), RootTsTabFragment.class, res.getDrawable(R.drawable.ts));

    	// 追加したタブを含め、すべてのタブの色を設定
		setTabColors();
    }


	/**
	 * 設定・トークン選択タブを表示する
	 */
	public void changeTabTsInfoNotExist() {

		// The first two tabs are settings and token select. With fewer than two tabs the error
		// screen is shown, and when both are already visible nothing changes.
		if(getTabHost().getTabWidget().getChildCount() < 2) {
			showErrorActivity(getString(R.string.SEH_ET6_A999),
							  new ArrayList<>(), false, false, true, true);
			return;
		} else
		if(getTabHost().getTabWidget().getChildAt(0).getVisibility() == View.VISIBLE
			&& getTabHost().getTabWidget().getChildAt(1).getVisibility() == View.VISIBLE) {

			return;
		}

		getTabHost().getTabWidget().getChildTabViewAt(0).setVisibility(View.VISIBLE);
		getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);

		setTabColors();

		// The current tab view is enabled first because a disabled view consumes touch events
		// without performing a click.
		getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).setEnabled(true);

		// 選択中のタブにタッチイベント(DOWN→UP)を送る
		MotionEvent event1 = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis() + 1,
				MotionEvent.ACTION_DOWN,
				10,
				10,
				0);
		// A synthetic DOWN then UP at (10,10) makes the current tab's indicator handle a tap. Each
		// event is recycled after dispatch because it came from the obtain pool.
		getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).onTouchEvent(event1);
		event1.recycle();
		MotionEvent event2 = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis() + 1,
				MotionEvent.ACTION_UP,
				10,
				10,
				0);
		getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).onTouchEvent(event2);
		event2.recycle();
	}

	/**
	 * 設定・トークン選択タブを非表示にする
	 */
	public void changeTabTsInfoExist() {

		// Mirrors changeTabTsInfoNotExist: it needs at least two tabs, does nothing when both are
		// already GONE, and otherwise hides settings and token select.
		if(getTabHost().getTabWidget().getChildCount() < 2) {
			showErrorActivity(getString(R.string.SEH_ET6_A999),
							  new ArrayList<>(), false, false, true, true);
			return;
		} else
		if(getTabHost().getTabWidget().getChildAt(0).getVisibility() == View.GONE
			&& getTabHost().getTabWidget().getChildAt(1).getVisibility() == View.GONE) {

			return;
		}

		getTabHost().getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
		getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
		// Recolors the tabs after the visibility change.
		setTabColors();
	}

	/** [TS(取引署名認証)]タブのタブ名を変更する */
	public void changetTsTabName() {
		((TextView) getTabHost().getTabWidget().getChildAt(3).findViewById(R.id.tabWidgetTextView))
				.setText(R.string.TAB_NAME_TS);
	}


	/** ソフトキーボードを閉じる */
	public void closeSoftKeyboad() {
		// キーボードを隠す
		inputMethodManager.hideSoftInputFromWindow(keyboardEventLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * メニュー ダイアログの作成
	 * @param int id ID
	 *
	 */
	@Override
	public Dialog createDialog(int id) {

		// Only id 0, the exit dialog, is built; any other id returns null.
		final int DIALOG_ID_EXIT = 0;

		switch (id) {
		// 終了ダイアログ
		case DIALOG_ID_EXIT:

			// The handlers write dispExitDialog into the application intent, not this activity's
			// intent.
			final Intent intent = getAppObj().getIntent();

			AlertDialog.Builder paramDialog = new AlertDialog.Builder(this);

			paramDialog.setTitle(getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE));
			paramDialog.setMessage(getString(R.string.FORMS30_MSG1));
			// Not cancelable, so the dialog closes only through one of its two buttons.
			paramDialog.setCancelable(false);
			// いいえボタン
			paramDialog.setPositiveButton(getString(R.string.NO_BUTTON),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive slot carries the NO label, so this is the stay path. It
							// clears the back-key guard and re-enables the tabs that
							// btnBackHardkeyPressed disabled.
							backKeyPressed = false;
							setTabEnabled(true);

							intent.putExtra("dispExitDialog", false);

							// AlertDialog 解放
							exitDialog = null;
						}
					});
			// はいボタン
			paramDialog.setNegativeButton(getString(R.string.YES_BUTTON),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The YES path clears the app-lock authentication and broadcasts
							// OTP_B_FINISH locally for registered receivers to finish.
							intent.putExtra("dispExitDialog", false);

							// AlertDialog 解放
							exitDialog = null;

							//認証済フラグを初期化する（アプリ終了時のみ）
							getAppObj().setAppliLockAuth(false);

							LocalBroadcastManager.getInstance(TabActivity.this).sendBroadcast(new Intent("OTP_B_FINISH"));
						}
					});

			return paramDialog.create();
		}

		return null;
	}

	/**
	 * 戻るボタン押下時の処理
	 */
	@Override
	protected void btnBackHardkeyPressed() {

		// backKeyPressed blocks repeated presses while one is being handled; it is set before the
		// tabs are disabled.
		if (backKeyPressed) {
			return;
		}

		backKeyPressed = true;

		setTabEnabled(false);

		selectedTokenInfo = getAppObj().getSelectedTokenInfo();

		Fragment frg = getSupportFragmentManager().findFragmentByTag(getTabHost().getCurrentTabTag());
		// With no fragment for the current tag, the guard is cleared and the press is ignored.
		if (frg == null) {
			//fragmentが無ければこの先は処理しない
			backKeyPressed = false;
			return;
		}

		// Index 3 is the TS tab. Its visible screen is the child fragment in root_fragment, used
		// when present and otherwise the root fragment itself.
		if (getTabHost().getCurrentTab() == 3) {
			//4番目のタブはRootFragment以下の画面を対象にする
		    Object returnId = frg.getChildFragmentManager().findFragmentById(R.id.root_fragment);
		    if (returnId != null) {
		    	frg = (Fragment)returnId;
		    }
		}

		//取得画面
		String currentFragmentName = frg.getClass().getName();

		//設定画面
		final List<String> settingList = new ArrayList<String>();
		settingList.add(RootSettingTabFragment.class.getName());

		//OTP表示画面
		final List<String> otpList = new ArrayList<String>();
		// The OTP-type screens count only when a token is selected and its PIN mode is not "0";
		// otherwise the list stays empty and those screens fall through to the parent handler.
		if ((selectedTokenInfo != null && !"0".equals(selectedTokenInfo.getPinMode()))) {
			otpList.add(OtpFragment.class.getName());
			otpList.add(RootTsTabFragment.class.getName());
			otpList.add(TsWaitFragment.class.getName());
		}

		try {
			// Reads the privacy-policy acceptance on every press. A read failure shows the error
			// screen and leaves backKeyPressed set.
			if (! SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
				setIsShowPrivacyPolicyDialog(true);
			} else {
				setIsShowPrivacyPolicyDialog(false);
			}
		} catch (OtpException e) {
			showErrorActivity(getString(R.string.SEH_ET6_A999),
					  null, false, false, true, true);
			return;
		}

		// The guard is cleared here so that later returns leave back presses enabled again.
		backKeyPressed = false;

		// On the settings root, an unaccepted policy shows its message and re-enables the tabs.
		// Otherwise the fragment gets the first chance, and if backOnFragment returns false the
		// press falls through to the parent handler.
		if (settingList.contains(currentFragmentName)) {
			if(getIsShowPrivacyPolicyDialog()){
				showErrorDialog(getString(R.string.FORMS29_MSG1), null);
				setTabEnabled(true);
				return;
			}
			if (((BaseFragment)frg).backOnFragment()) {
				return;
			}

		}
		//fragment内部で戻る処理をしなかった場合のみパスワード入力へ
		else if (otpList.contains(currentFragmentName) && !((BaseFragment)frg).backOnFragment()) {
			if(getIsShowPrivacyPolicyDialog()){
				showErrorDialog(getString(R.string.FORMS29_MSG1), null);
				setTabEnabled(true);
				return;
			}

			//パスワード入力
			Intent intent = new Intent(this, InputPinActivity.class);

			//コンテキストインテントが既にあれば追加
	        if (getAppObj().getIntent().getExtras() != null) {
	            // The application intent's extras are copied so the PIN screen receives the same
	            // context values.
	            intent.putExtras(getAppObj().getIntent().getExtras());
	        }

			//パスワード入力後に呼び出す画面
			getAppObj().setInputPinNextClassName(currentFragmentName);
			//画面遷移
			nextActivityLandscape(intent);

			return;
		}

		//親クラス処理
		super.btnBackHardkeyPressed();
	}

	/**
	 * onCreate
	 * @param Bundle savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);

		Intent mainIntent = getIntent();
		// These three flags come from the launch intent and steer both the tab set chosen below
		// and the back target in setTabs.
		returnDeleteTokenFlg = mainIntent.getBooleanExtra("returnDeleteTokenFlg", false);
		deletedTokenFlg = mainIntent.getBooleanExtra("deletedTokenFlg", false);
		changeTsStartFlg = mainIntent.getBooleanExtra("changeTsStartFlg", false);

		// A token counted as deleted without the return-from-deletion flag is treated as an
		// invalid state.
		if (! returnDeleteTokenFlg && deletedTokenFlg) {
			// 不正な状態のためエラー表示
			showErrorActivity(getString(R.string.SEH_ET6_A999),
							  null, false, false, true, true);
		}

		// Later steps call getProvideAuthMode and getUseAuthMode on this value, so a token must be
		// selected before this screen starts.
		selectedTokenInfo = getAppObj().getSelectedTokenInfo();

		// ソフトキーボードのイベントを検知する為に使う
		keyboardEventLayout = (DetectableKeyboardEventLayout) findViewById(R.id.tab_main_LinearLayout);

		// Hiding the whole tab widget while the soft keyboard is shown keeps the tabs from taking
		// space above it.
		keyboardEventLayout.setKeyboardVisibilityListener(new DetectableKeyboardEventLayout.KeyboardVisibilityListener() {

			@Override
			public void onKeyboardShown() {
				// ソフトキーボードが出ている時はタブ(TabWidget)を非表示にする
				getTabHost().getTabWidget().setVisibility(View.GONE);
			}

			@Override
			public void onKeyboardHidden() {
				// ソフトキーボードが出ていない時はタブ(TabWidget)を表示に戻す
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			}
		});

		// インプットメソッドマネージャー
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Decision table: with TS info registered, mode "1" gives all tabs with TS as default.
		// Returning from a deletion gives the settings default, with mode "0" omitting the TS tab
		// and mode "1" adding it. Otherwise mode "0" gives OTP as default, and mode "1" gives TS
		// or OTP depending on changeTsStartFlg. Any other mode throws OtpException.
		try {
			if(getAppObj().isExistTsInfo()) {
				if("0".equals(selectedTokenInfo.getProvideAuthMode())) {
					//状態が不正（ありえない場合）
					throw new OtpException();
				} else if("1".equals(selectedTokenInfo.getProvideAuthMode())) {
					setTabs(INIT_EXIST_TS_INFO, TAB_TAG_TS);
				} else {
					throw new OtpException();
				}
			} else if(returnDeleteTokenFlg) {
				if("0".equals(selectedTokenInfo.getProvideAuthMode())) {
					setTabs(INIT_SETTING, TAB_TAG_SETTING);
				} else if("1".equals(selectedTokenInfo.getProvideAuthMode())) {
					setTabs(INIT_SETTING_OTP_TS, TAB_TAG_SETTING);
				// 以下ありえない
				} else {
					throw new OtpException();
				}
			} else {
				if("0".equals(selectedTokenInfo.getProvideAuthMode())) {
					setTabs(INIT_SETTING, TAB_TAG_OTP);
				} else if("1".equals(selectedTokenInfo.getProvideAuthMode())) {
					if (changeTsStartFlg) {
						// 取引署名認証タブを初期表示する
						setTabs(INIT_SETTING_OTP_TS, TAB_TAG_TS);
					} else {
						setTabs(INIT_SETTING_OTP_TS, TAB_TAG_OTP);
					}
				} else {
					throw new OtpException();
				}
			}
		} catch (OtpException e) {
			showErrorActivity(getString(R.string.SEH_ET6_A999),
					  null, false, false, true, true);
			return;
		}
	}

	/**
	 * onWindowFocusChanged
	 * @param boolean hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshed on each focus gain so keyboard detection always uses the current window,
		// window manager and view height.
		if (hasFocus) {
			// キーボード検知用の情報を設定する
			keyboardEventLayout.setWindowManager(getWindowManager());
			keyboardEventLayout.setViewHeight(getAppObj().getViewHeight());
			keyboardEventLayout.setWindow(getWindow());
		}
	};

	/**
	 * onPause
	 */
	@Override
	protected void onPause(){
		super.onPause();

		// ソフトキーボードが開いた状態のままになるのを防止する
		closeSoftKeyboad();

		Intent intent = getAppObj().getIntent();
		if (intent != null) {

			// 選択タブ履歴の配列をセットする
			String[] moveTabsHistory = new String[tabsQueue.size()];
			tabsQueue.toArray(moveTabsHistory);
			intent.putExtra(String.valueOf(android.R.id.tabs), moveTabsHistory);
		}

	}

	/** @return boolean 結果 */
	public boolean getIsShowPrivacyPolicyDialog() {
		return isShowPrivacyPolicyDialog;
	}

	/**
	 * セット
	 * @param boolean isFromSetting
	 */
	public void setIsShowPrivacyPolicyDialog(boolean isFromSetting) {
		this.isShowPrivacyPolicyDialog = isFromSetting;
	}

	/** @return FragmentTabHost */
	public FragmentTabHost getTabHost() {
		// Null until setTabs has run, so helpers that use it must not be called earlier.
		return tabHost;
	}

	/**
	 * セット
	 * @param CustomFragmentTabHost tabHost
	 */
	public void setTabHost(CustomFragmentTabHost tabHost) {
		// Each instance keeps the host set by its own setTabs call.
		this.tabHost = tabHost;
	}

	/**
	 * タブの表示状態の設定
	 * @param int visibility
	 */
	public void setTabView(int visibility) {
		// Values other than the three visibility constants are ignored.
		if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
			getTabHost().getTabWidget().setVisibility(visibility);
		}
	}

	/**
	 * 全てのタブの有効・無効の設定
	 * @param boolean enabled
	 */
	public void setTabEnabled(boolean enabled) {
		// TabWidget.setEnabled also applies the state to each tab indicator, so this enables or
		// disables every tab at once.
		getTabHost().getTabWidget().setEnabled(enabled);
    }

	/**
	 * セット
	 * @param TabsQueue
	 */
	public void setTabsQueue(TabsQueue tabsQueue) {
		// Replaces the history; the next onPause writes the replacement into the application
		// intent.
		this.tabsQueue = tabsQueue;
	}

    /** @return TabsQueue */
	public TabsQueue getTabsQueue() {
		return tabsQueue;
	}
}
