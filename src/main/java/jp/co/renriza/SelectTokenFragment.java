/*
 * Shows the list of stored tokens and, when one is tapped, records it as the selected token and
 * routes the user onward. The list comes from TokenDataHelper.getTokenList() and feeds a
 * TokenListAdapter; a load failure shows the error activity instead of the screen. A tap clears
 * all session data, stores the token on the app object, then either runs the expiration-check
 * navigation or, for a token flagged as broken, opens DeleteTokenConfActivity. Both click handlers
 * share tabActivity.backKeyPressed as a one-shot guard against repeated taps.
 */
package jp.co.renriza;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TokenListAdapter;
import jp.co.renriza.utils.TokenDataHelper;

public class SelectTokenFragment extends BaseFragment {

    private List<TokenInfo> tokenList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.activity_select_token, container, false);

        try {
            // If loading fails, the error activity is shown and null is returned, so no list view
            // is built for this fragment.
            tokenList = TokenDataHelper.getTokenList();
        } catch (OtpException e) {
            showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return null;
        }

        getTitileRightBtnForManual(view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The flag is set before any work, so a second tap that arrives while it is still
                // set returns at once and cannot start a second browser launch or navigation.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                // 使い方へ
                String url = getString(R.string.MANUAL_URL_S23);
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

        setTitleName(view, getString(R.string.S23_TOKEN_SELECT));

        final ListView listView = (ListView) view.findViewById(R.id.S23_list_View);

        // An empty View is added as a selectable footer with null data below the last token row.
        listView.addFooterView(new View(getActivity()), null, true);
        listView.setVerticalFadingEdgeEnabled(false);

        TokenListAdapter adapter = new TokenListAdapter(getActivity(), tokenList, getFontColor());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                Intent activityIntent = tabActivity.getAppObj().getIntent();
                if (activityIntent != null) {
                    // The extra keyed by the tabhost id, stored as a string, is dropped from the
                    // shared intent before the selection moves on.
                    activityIntent.removeExtra(String.valueOf(android.R.id.tabhost));
                }

                ListView listView = (ListView) parent;
                TokenInfo selectedTokenInfo = (TokenInfo) listView
                        .getItemAtPosition(position);

                // Session data is cleared before the new selection is stored on the app object, so
                // values left from a previously chosen token do not carry over.
                TokenDataHelper.clearAllSessionData();

                tabActivity.getAppObj().setSelectedTokenInfo(
                        selectedTokenInfo);

                // A token whose broken-data flag is false goes through the expiration check; a
                // flagged token goes straight to the delete confirmation.
                if (!selectedTokenInfo.getBrokenDataFlg()) {
                    try {
                        TokenDataHelper.navigateAfterExpirationCheck(
                                selectedTokenInfo, tabActivity,
                                DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
                        // CHECKSTYLE:OFF
                    } catch (OtpException e) {
                        // CHECKSTYLE:ON
                        showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    }

                } else {
                    // Serial・Kariが破損している場合

                    Intent intent = new Intent(getActivity(), DeleteTokenConfActivity.class);
                    // The type extra tells DeleteTokenConfActivity that it was opened from token
                    // selection.
                    intent.putExtra("type", DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);

                    startActivity(intent);
                }

            }
        });

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.S23_linear_layout);
        settingFontColor(linearLayout);
        updateLayout(view);
        tabActivity.setListLayoutMargin(listView);

        return view;
    }

}
