/*
 * Lists every registered token inside TabActivity so the user can pick one to delete. onCreateView
 * loads the list from TokenDataHelper and binds it through TokenListAdapter. A tap stores the
 * token in the app object's delete-token slot and launches DeleteTokenConfActivity with the
 * delete-token caller type. The new intent copies the extras of the app object's stored intent and
 * then replaces it, which is where the confirmation screen reads those values back. Manual and
 * item taps share tabActivity.backKeyPressed and disable the tabs, so only one action runs.
 */
package jp.co.renriza;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TokenListAdapter;
import jp.co.renriza.utils.TokenDataHelper;

public class DeleteTokenFragment extends BaseFragment {
	private List<TokenInfo>	tokenList;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		//レイアウトファイルからViewを追加
		rootView = inflater.inflate(R.layout.activity_delete_token, container, false);

		try {
			// トークン一覧を取得する
			this.tokenList = TokenDataHelper.getTokenList();
		} catch (OtpException e) {
			// [共通]SEHエラー
			showErrorActivity(getString(R.string.SEH_ET6_A999),
					null, false, false, true, true);
			// On a load failure the error screen is shown and the bare view is returned, without a
			// title, buttons or list.
			return rootView;
		}

		//タイトル
		setTitleName(rootView, getString(R.string.S26_NAME));

		//ヘッダの戻るボタンを取得
		getTitleLeftBtnForBack(rootView);

		//ヘッダの操作マニュアルを取得
		//ヘッダの右ボタン「操作マニュアル」を取得
		Button btnIndexRight =getTitileRightBtnForManual(rootView);
		//クリックイベントを登録する
		btnIndexRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabActivity.backKeyPressed) {
					return;
				}
				tabActivity.backKeyPressed = true;
				// タブが選択不可にする。
				tabActivity.setTabEnabled(false);
				//サービス利用手順書URL
				String url = getString(R.string.MANUAL_URL_S26);
				try {
					openBrowser(url);
				} catch (OtpException e) {
					//SEH-ET6-A999
					//サービス利用手順書へ遷移失敗
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				}
			}
		});

		//削除トークン選択リスト
		ListView listView = (ListView) rootView.findViewById(R.id.S26_list_view);
		// 取得したtokenListの値を画面上に表示する。
		// Viewを追加する
		listView.addFooterView(new View(tabActivity.getApplicationContext()), null, true);
		// ListViewのフェージングエッジを設定する。
		listView.setVerticalFadingEdgeEnabled(false);
		// TokenListAdapterを作成する。
		TokenListAdapter adapter = new TokenListAdapter(
				tabActivity.getApplicationContext(), tokenList, getFontColor());
		// ListViewにAdapterを設定する。
		listView.setAdapter(adapter);
		// ListViewのクリックリスナを設定する。
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first tap sets the shared flag and disables the tabs, so neither the manual
				// button nor other rows or tabs can act meanwhile.
				if (tabActivity.backKeyPressed) {
					return;
				}
				tabActivity.backKeyPressed = true;
				// タブが選択不可にする。
				tabActivity.setTabEnabled(false);
				// タップされた項目に該当する情報を取得する。
				TokenInfo item = (TokenInfo) ((ListView) parent)
						.getItemAtPosition(position);

				// This must be set before launch, because DeleteTokenConfActivity reads the token
				// from getDeleteTokenInfo, not from the intent.
				tabActivity.getAppObj().setDeleteTokenInfo(item);
					Intent intent = new Intent(tabActivity, DeleteTokenConfActivity.class);
					if (tabActivity.getAppObj().getIntent().getExtras() != null) {
						intent.putExtras(tabActivity.getAppObj().getIntent().getExtras());
					}
					// Added after the copied extras, so this type replaces any "type" value
					// carried over from the stored intent.
					intent.putExtra("type",DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken);
				startActivity(intent);
				// The launched intent becomes the stored one, so its copied extras are what
				// DeleteTokenConfActivity hands back. Because the tab activity finishes, the
				// confirmation screen returns by starting a new TabActivity.
				tabActivity.getAppObj().setIntent(intent);
				tabActivity.finish();
			}

		});
		//タイトル
		setTitleName(rootView, getString(R.string.S26_NAME));

		// 色の設定
		settingFontColor((LinearLayout)rootView.findViewById(R.id.S26_linear_layout));
		//レイアウトの更新
		updateLayout(rootView);

		// 余白を設定する
		tabActivity.setListLayoutMargin(listView);

		return rootView;
	}
}
