/*
 * Renders each TokenInfo of a list as a row holding an icon button and a name. When the token's
 * broken-data flag is set, the row shows a broken icon and a fixed message instead of the name.
 * Rows are recycled through a ViewHolder kept as the view's tag, so each call resets the icon,
 * text, colour and background, and no state from a reused row leaks through.
 */
package jp.co.renriza.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.co.renriza.R;
import jp.co.renriza.bean.TokenInfo;

/**
 * トークン一覧Adapterクラス
 */

public class TokenListAdapter extends ArrayAdapter<TokenInfo> {

	private LayoutInflater inflater;
    private String brokenMessage;
	private int textColor;

	public TokenListAdapter(Context context, List<TokenInfo> tokens, int textColor) {
		// The resource id is 0 because getView inflates row_common itself rather than using
		// ArrayAdapter's default row.
		super(context, 0, tokens);
		this.inflater = LayoutInflater.from(context);
		this.textColor = textColor;
        // The broken-token message is read once here instead of on every getView call.
        this.brokenMessage = context.getResources().getString(R.string.S23_TOKEN_BROKEN);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		TokenInfo token = getItem(position);

		if (view == null) {
			// With a null parent, the layout_ parameters on the row's XML root are not applied.
			view = inflater.inflate(R.layout.row_common, null);
			viewHolder = new ViewHolder();
			viewHolder.imageButton = (Button) view.findViewById(R.id.row_common_image_btn);
			viewHolder.nameView = (TextView) view.findViewById(R.id.row_common_textView);

			// ViewHolderをViewに設定
			view.setTag(viewHolder);
		} else {
			// A recycled row already carries its holder, so findViewById is not repeated.
			viewHolder = (ViewHolder) view.getTag();
		}

        // 壊れたデータを持つかどうかでリスト表示を切り替え
        if (token.getBrokenDataFlg()) {
            // setBackgroundDrawable is used below API 16 because setBackground exists only from
            // JELLY_BEAN on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.imageButton.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.token_broken));
            } else {
                viewHolder.imageButton.setBackground(view.getResources().getDrawable(R.drawable.token_broken));
            }
            viewHolder.nameView.setText(brokenMessage);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.imageButton.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.token));
            } else {
                viewHolder.imageButton.setBackground(view.getResources().getDrawable(R.drawable.token));
            }
            viewHolder.nameView.setText(token.getNameAddCustomName());
        }


		// The button serves only as an icon, so it is disabled and made non-clickable on every
		// bind.
		viewHolder.imageButton.setEnabled(false);
        viewHolder.imageButton.setClickable(false);
		viewHolder.nameView.setTextColor(textColor);
        view.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}

	class ViewHolder {
		Button imageButton;
		TextView nameView;
	}
}
