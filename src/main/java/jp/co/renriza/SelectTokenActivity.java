/*
 * Lists the stored tokens so the user can pick one. onCreate loads the tokens through
 * TokenDataHelper and shows the error screen if that fails; otherwise it fills a ListView with
 * TokenListAdapter. Picking a row clears session data and records the token as selected in the app
 * object. Broken tokens then go to DeleteTokenConfActivity, and all others go through
 * navigateAfterExpirationCheck. The header manual button opens a browser page.
 */
package jp.co.renriza;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TokenListAdapter;
import jp.co.renriza.utils.TokenDataHelper;

//S23 トークン選択画面表示
public class SelectTokenActivity extends BaseActivity {

	public enum SelectTokenType {
		SelectTokenTypeForInit,
		SelectTokenTypeFromSetting,
	}
	/**
	 * Loaded once in onCreate and handed to the adapter.
	 */
	private List<TokenInfo> tokens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_token);

		Resources res = getResources();	//リソースオブジェクト
		try {
			tokens = TokenDataHelper.getTokenList();
		} catch (OtpException e) {
			// 画面遷移
			showErrorActivity(
				getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			// Returning here leaves the list and buttons unconfigured and shows the error screen
			// instead.
			return;
		}

		//================
		// 画面上の「マニュアル」ボタンを押下
		//================
		getTitileRightBtnForManual().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( backKeyPressed ){
					return;
				}
				backKeyPressed = true;
				//Webブラウザで表示するURL
				String url = getString(R.string.MANUAL_URL_S23);

				try {
					openBrowser(url);
				} catch (OtpException e) {
					// セッションデータ削除
					TokenDataHelper.clearAllSessionData();
        			// エラー画面に遷移
        			showErrorActivity(
        					getString(R.string.SEH_ET6_A999), null, false, false, true, true);
					return;
				}
			}
		});
		setTitleName(res.getString(R.string.S23_TOKEN_SELECT));

		//トークンリスト一覧リスト
		ListView listview = (ListView)findViewById(R.id.S23_list_View);
		//選択トークン一覧リスト
		listview.addFooterView(new View(this),null, true);
		listview.setVerticalFadingEdgeEnabled(false);
		listview.setAdapter(new TokenListAdapter(this, tokens, getFontColor()));
		//一覧の項目を押下
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( backKeyPressed ){
					return;
				}
				// Setting the flag before any work blocks a second row tap while navigation is
				// starting.
				backKeyPressed = true;

				//タッチした項目内容を取得
				ListView listview = (ListView)parent;
				TokenInfo selectToken = (TokenInfo)listview.getItemAtPosition(position);

				//セッションデータを削除
				TokenDataHelper.clearAllSessionData();

				//選択されたトークンをセットする
				getAppObj().setSelectedTokenInfo(selectToken);

				//破損しているトークンの場合
				if(selectToken.getBrokenDataFlg()){

					//トークン削除確認シーケンスに遷移
					Intent intent = new Intent(getApplicationContext(), DeleteTokenConfActivity.class);
					intent.putExtra("type", DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
					nextActivityLandscape(intent);

					return;
				}

				try {
					//有効期限超過チェックをして画面遷移する
 					TokenDataHelper.navigateAfterExpirationCheck(selectToken, SelectTokenActivity.this, DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
				} catch (OtpException e) {
					// 画面遷移
					showErrorActivity(
						getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				}

			}
		});

		// The list margin is set after the adapter and footer are in place.
		setListLayoutMargin(listview);
	}

}
