/*
 * Builds the indicator entirely in code as a vertical, horizontally centered stack. The title and
 * underline get fixed ids so other code can look them up by id instead of by child position.
 */
package jp.co.renriza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renriza.R;

/**
 * タブのインジケータ。
 * アイコン(任意)、タブ名(R.id.tabWidgetTextView)、下線(R.id.tabWidgetUnderLine)を縦に並べる。
 * 文字色と下線の色は TabActivity が選択状態に応じて設定する。
 */
public class TabIndicatorView extends LinearLayout {

    /** 下線の高さ(dp) */
    private static final int UNDER_LINE_HEIGHT_DP = 3;

    /**
     * @param context コンテキスト
     * @param title   タブ名
     * @param icon    アイコン(null の場合は文字のみ)
     */
    public TabIndicatorView(Context context, String title, Bitmap icon) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // With a null icon the stack has only two children, so the title text becomes the first
        // child.
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageBitmap(icon);
            addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        TextView textView = new TextView(context);
        textView.setId(R.id.tabWidgetTextView);
        textView.setText(title);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        FrameLayout underLine = new FrameLayout(context);
        underLine.setId(R.id.tabWidgetUnderLine);
        // Converts dp to pixels with the display density and truncates the result: at density
        // 2.75, 3 dp gives 8.25, stored as 8 px. The underline gets no color here, so it shows
        // only after a background is applied to it.
        int height = (int) (UNDER_LINE_HEIGHT_DP * getResources().getDisplayMetrics().density);
        addView(underLine, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}
