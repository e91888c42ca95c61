/*
 * Adds no behaviour to TextView. Each of the three constructors passes its arguments straight to
 * the matching TextView constructor, so the view can be built in code or inflated from layout XML
 * with or without a default style.
 */
package jp.co.renriza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 折り返し表示用のテキストビュー。
 * 画面の文字色設定(settingFontColor)で TextView と同様に文字色が設定される。
 */
public class WrapTextView extends TextView {

    public WrapTextView(Context context) {
        super(context);
    }

    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
