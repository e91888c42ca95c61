/*
 * Extends FragmentTabHost so that switching tabs depends on privacy-policy acceptance. The
 * settings tab always switches. Other tabs switch only when the policy is accepted; otherwise an
 * error dialog is shown through the listener's tabActivity and the first tab is selected. The
 * listener must be a TabActivity.TabActivityListener, because it is cast to reach tabActivity.
 */
package jp.co.renriza.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;

public class CustomFragmentTabHost extends FragmentTabHost {

  //Listenerインタフェース
  interface TabChangeListener {
  }

  //Listenerインスタンス
  private TabChangeListener listener;

  //コンストラクタ
  public CustomFragmentTabHost(Context context) {
    super(context);
  }

  public CustomFragmentTabHost(Context context,
                               AttributeSet attrs) {
    super(context, attrs);
  }


  //リスナーを設定するメソッド
  public void setListener(TabChangeListener listener) {
    // Must be set before any tab other than settings changes, because onTabChanged dereferences
    // it.
    this.listener = listener;
  }

  @Override
  public void onTabChanged(String tabId) {
    // The settings tab bypasses the privacy check.
    if("tabIdSetting".equals(tabId)) {
      // 設定タブのオンクリック
      super.onTabChanged(tabId);
      return;
    }
    try {
      // If the acceptance check throws OtpException, the full-screen error activity is shown
      // instead.
      if (!SecurityUtils.isPrivacyPolicyAccepted(getContext())) {
        ((TabActivity.TabActivityListener) listener).tabActivity.showErrorDialog(
                ((TabActivity.TabActivityListener) listener).tabActivity.getString(R.string.FORMS29_MSG1), null);
        // タブをはじめのタブに変更
        setCurrentTab(0);
      } else {
        super.onTabChanged(tabId);
      }
    } catch (OtpException e) {
      ((TabActivity.TabActivityListener) listener).tabActivity.showErrorActivity(((TabActivity.TabActivityListener) listener).tabActivity.getString(R.string.SEH_ET6_A999), null, false, false, true, true);
    }
  }


}
