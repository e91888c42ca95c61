/*
 * Button subclass that adds no behavior of its own. Its three constructors pass straight to
 * Button, so it can be created in code or inflated from layout XML.
 */
package jp.co.renriza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 画像付きボタン。
 * タイトルバーや各画面のボタンに使う。画像は上側の CompoundDrawable として設定する。
 */
public class ButtonForImage extends Button {

    public ButtonForImage(Context context) {
        super(context);
    }

    public ButtonForImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonForImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
