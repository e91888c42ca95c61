/*
 * Infers soft keyboard visibility on each measure pass and reports only changes of state.
 * Detection runs only once a listener and a window are set. The full height comes from viewHeight
 * or, failing that, from the window manager's display. keyboardShown starts false, so a first pass
 * with the keyboard already up fires onKeyboardShown, while a hidden first state fires nothing.
 */
package jp.co.renriza.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * ソフトキーボードの表示・非表示を検知するレイアウト。
 * 計測のたびにウィンドウの表示領域の下端を、キーボードが無い時の高さ(viewHeight)と比べ、
 * 4分の1以上欠けていればキーボード表示中とみなしてリスナーに通知する(状態が変わった時のみ)。
 */
public class DetectableKeyboardEventLayout extends LinearLayout {

    /** キーボード表示・非表示のリスナー */
    public interface KeyboardVisibilityListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private KeyboardVisibilityListener keyboardVisibilityListener;
    private WindowManager windowManager;
    private Window window;
    /** キーボードが無い時の表示領域の下端(0 の場合は画面の高さを使う) */
    private int viewHeight;
    private boolean keyboardShown;

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardVisibilityListener(KeyboardVisibilityListener listener) {
        this.keyboardVisibilityListener = listener;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (keyboardVisibilityListener == null || window == null) {
            return;
        }
        // A viewHeight of zero or less falls back to the default display height. If that is also
        // unavailable or not positive, the pass does nothing.
        int fullHeight = viewHeight;
        if (fullHeight <= 0 && windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            fullHeight = size.y;
        }
        if (fullHeight <= 0) {
            return;
        }
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The threshold is fullHeight / 4 in integer division. With fullHeight 1920 and a visible
        // bottom of 1000, 920 > 480, so the keyboard counts as shown. With a bottom of 1600, 320
        // is not over 480, so it counts as hidden.
        boolean shown = fullHeight - rect.bottom > fullHeight / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (shown) {
                keyboardVisibilityListener.onKeyboardShown();
            } else {
                keyboardVisibilityListener.onKeyboardHidden();
            }
        }
    }
}
