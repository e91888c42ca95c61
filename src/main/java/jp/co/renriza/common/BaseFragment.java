/*
 * Supplies shared behaviour for the app's tab-hosted fragments. Lifecycle hooks bind each fragment
 * to its TabActivity and record the current tab tag in the shared application Intent. On resume, a
 * fragment either replays a pending screen transition stored in that Intent or restarts the app.
 * The Intent from tabActivity.getAppObj() is shared state: resume targets, error-dialog state and
 * tab tags are written there and read back by later calls. Helpers resolve display messages,
 * colour title bars and child views from the selected token's UI colours, set up title buttons,
 * and send failures to an error activity, dialog or fragment. onAttach must run before the helpers
 * that dereference tabActivity.
 */
package jp.co.renriza.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.biometrics.TaskRegistry;
import jp.co.renriza.view.ButtonForImage;
import jp.co.renriza.view.WrapTextView;

/**
 * Fragment Base Class
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Searched by maskViewEditText; nothing in this class assigns it, so a subclass must set it
   * before calling that helper.
   */
  protected View rootView;

  /**
   * Assigned in onAttach by casting the attached Activity; it is null before then, so helpers that
   * use it must not be called earlier.
   */
  protected TabActivity tabActivity;

  // 中断中の画面遷移先
  public boolean pendingResume = false;

  // 設定画面からの画面遷移
  public boolean resumeSetting = false;

  // TS待ち画面からの画面遷移
  public boolean resumeTs = false;

  // アプリ再起動の有無
  public boolean restartApp = false;

  /**
   * Taken from the app object in onAttach; this class only stores it for subclasses.
   */
  public TaskRegistry manager;

  /**
   * 表示メッセージを返す。
   *
   * @param messageKey メッセージキー
   * @param jsonMes JSONメッセージ
   */
  protected String determineMessage(String messageKey, androidx.collection.SimpleArrayMap<String, String> jsonMes){
    String messageText = "";
    if(messageKey == null || jsonMes == null){
      return "";
    }
    //ダミー含め定義ファイルからメッセージが取れる場合
    if (jsonMes.indexOfKey(messageKey) >= 0) {
      // Messages found in the map get their escaped line breaks converted; the strings.xml
      // fallback below is returned without conversion.
      messageText = jsonMes.getOrDefault(messageKey, null);
      return convertLf(messageText);
    }
    //それ以外の場合、strings.xmlより取る

    String[] msgKeys = messageKey.split("_", 2);

    // The key is split once, at its first underscore, and only the part after it names the string
    // resource: "MSG_LOGIN_ERROR" looks up "LOGIN_ERROR", while a key with no underscore yields
    // "".
    if(msgKeys.length < 2){
      return "";
    }

    Resources r = this.getResources();
    int id = r.getIdentifier(msgKeys[1], "string", this.tabActivity.getPackageName());
    // getIdentifier returns 0 when no string resource has that name, so an unknown name gives ""
    // instead of a Resources.NotFoundException from getString.
    if (id == 0) {
      return "";
    }
    messageText = r.getString(id);

    return messageText;
  }

  /**
   * レスポンスから取得した改行文字を置換する。
   *
   * @param str 置換対象文字列
   */
  private String convertLf(String str){
    if(str == null){
      return "";
    }
    // Order matters: the first replace turns each backslash-n pair into a real newline. The second
    // turns a backslash followed by such a newline back into backslash-n. So the text \\n (two
    // backslashes, then n) ends up as the two visible characters \n instead of a break.
    return str.replace("\\n", "\n").replace("\\\n", "\\n");
  }

  /**
   * backkeyが押下された時に呼び出され、
   * falseの場合は即Activity側で処理を実行
   * trueの場合はbackkeyの処理をfragment側が行う為、
   * Activity側ではreturnする
   */
  public boolean backOnFragment(){
    // Returning false lets the Activity handle Back; a subclass overrides this to return true when
    // it consumes the key itself.
    return false;
  }
  /**
   * Intentが有するアプリケーション情報を破棄する。
   * 残すべきもの以外のExtraを削除
   */
  public void clearExtras() {
    //removeしないものリスト
    List<String> noRemoveList = new ArrayList<>();
    //確実に削除されてほしくない物は先にlistに登録
    noRemoveList.add(String.valueOf(android.R.id.tabs));
    // Keys here are resource ids written as decimal strings; onCreateView stores the current tab
    // tag under the tabhost-id key, so keeping that key preserves the recorded tab.
    noRemoveList.add(String.valueOf(android.R.id.tabhost));
    noRemoveList.add(String.valueOf(android.R.id.tabcontent));
    noRemoveList.add(String.valueOf(R.id.root_fragment));
    noRemoveList.add(String.valueOf(R.id.S61_ts_comp_message));
    // These two keys hold the pending resume targets that onResume reads, so they must survive the
    // clearing.
    noRemoveList.add("resumeFragmnetSetting");
    noRemoveList.add("resumeFragmnetTs");
    noRemoveList.add("successBiometrics");

    // The extras under the five interface-input field ids are also spared.
    noRemoveList.add(String.valueOf(R.id.S10_et_interface_input_01));
    noRemoveList.add(String.valueOf(R.id.S10_et_interface_input_02));
    noRemoveList.add(String.valueOf(R.id.S10_et_interface_input_03));
    noRemoveList.add(String.valueOf(R.id.S10_et_interface_input_04));
    noRemoveList.add(String.valueOf(R.id.S10_et_interface_input_05));

    //残すべきもの以外を削除する
    Bundle extras = tabActivity.getAppObj().getIntent().getExtras();
    // getExtras is null when the Intent carries no extras; nothing is removed then.
    if (extras != null) {
      for (String key : extras.keySet()) {
        // List lookup uses string equality, so only exact key matches are spared.
        if (noRemoveList.contains(key)) continue;
        // 破棄
        tabActivity.getAppObj().getIntent().removeExtra(key);
      }
    }
  }

  /**
   * ボタンの色設定します。
   * @param alpha 背景の透明度
   * @param color 枠の色
   */
  protected StateListDrawable createButtonDrawable(int alpha, int color) {
    // Both gradient stops are the same white at the given alpha, so the fill is flat. With alpha
    // 0, as settingFontColor passes, only the 2-pixel border in the given colour shows.
    GradientDrawable shape = new GradientDrawable( //ボタンの背景

            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { Color.argb(alpha, 255, 255, 255), Color.argb(alpha, 255, 255, 255) }
    );
    shape.setCornerRadius(8); //ボタンの角
    shape.setStroke(2, color); //ボタン枠の太さと色

    StateListDrawable resultSelector = new StateListDrawable();
    // The shape is registered only for the not-pressed state, so while the button is pressed no
    // state matches and the drawable shows nothing.
    resultSelector
            .addState(new int[]{-android.R.attr.state_pressed}, shape); //通常のボタン状態

    return resultSelector;
  }

  /**
   * フォント設定取得
   */
  public int getFontColor() {
    // Token colours are stored without a leading "#", which is added before parsing: "336699"
    // becomes #336699. When no token is selected or it has no font colour, the resource colour is
    // used.
    if( tabActivity.getAppObj().getSelectedTokenInfo() != null
            && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor() != null){
      return Color.parseColor("#" + tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor());
    }
    return getResources().getColor(R.color.text_color);
  }

  /**
   * タイトル[次へボタン]機能
   * @param view fragment
   */
  protected ButtonForImage getTitileRightBtn (View view) {

    // Only the background is removed; any text, icon or listener already on the button stays.
    ButtonForImage btnForImage = (ButtonForImage) view.findViewById(R.id.base_btn_title_right);
    btnForImage.setBackground(null);

    return btnForImage;
  }

  /**
   * タイトル[ヘルプボタン]機能
   * @param view fragment
   */
  protected ButtonForImage getTitileRightBtnForManual(View view) {

    // Uses the same view as getTitileRightBtn but turns it into a Help button, with the icon
    // placed above the label.
    ButtonForImage btnForImage = (ButtonForImage) view.findViewById(R.id.base_btn_title_right);
    Drawable icon = getResources().getDrawable( R.drawable.help );
    btnForImage.setText(getString(R.string.HELP_BUTTON));
    btnForImage.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

    return btnForImage;
  }

  /**
   * タイトル背景カラー設定取得
   */
  public int getTitleBackgroundColor() {
    // Same rule as getFontColor (token colour with "#" prefixed, else the resource colour),
    // applied to the title bar background.
    if(tabActivity.getAppObj().getSelectedTokenInfo() != null
            && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor() != null){
      return Color.parseColor("#" + tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor());
    }
    return this.getResources().getColor(R.color.title_bg_color);
  }

  /**
   * タイトルフォントカラー設定取得
   */
  public int getTitleFontColor() {
    // Same token-first, resource-fallback rule, for title text; settingFontColor also uses it for
    // plain Buttons.
    if(tabActivity.getAppObj().getSelectedTokenInfo() != null
            && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor() != null){
      return Color.parseColor("#" + tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor());
    }
    return this.getResources().getColor(R.color.title_text_color);
  }

  /**
   * タイトル[戻るボタン]機能
   * @param view fragment
   */
  protected ButtonForImage getTitleLeftBtn(View view) {

    // Blanks the left button's label and icons; a click listener set earlier is not removed.
    ButtonForImage btnForImage = (ButtonForImage) view.findViewById(R.id.base_btn_title_left);
    btnForImage.setText("");
    btnForImage.setCompoundDrawables(null, null, null, null);

    return btnForImage;
  }

  /**
   * タイトル[戻るボタン](戻る)機能
   * @param view fragment
   */
  protected ButtonForImage getTitleLeftBtnForBack(View view) {

    ButtonForImage btnForImage = (ButtonForImage) view.findViewById(R.id.base_btn_title_left);
    Drawable icon = getResources().getDrawable( R.drawable.back );
    btnForImage.setText(getString(R.string.BACK_BUTTON));
    btnForImage.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    // Taps are ignored while tabActivity.backKeyPressed is set. Otherwise tabs are disabled, the
    // keyboard is closed and a Back key-down is dispatched to the Activity. The tap then goes
    // through the Activity's key handling like a hardware Back press.
    btnForImage.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        if (tabActivity.backKeyPressed) {
          return;
        } else {
          // Tabs are re-enabled in this class by onResume and by the error dialog's OK button.
          tabActivity.setTabEnabled(false);
          // ソフトキーボードを閉じる
          tabActivity.closeSoftKeyboad();
          tabActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        }
      }
    });

    return btnForImage;
  }

  /**
   * タイトル[戻るボタン](暗証番号再入力）機能
   * @param view fragment
   */
  protected ButtonForImage getTitleLeftBtnForPinReinput(View view) {


    // Same left button and back icon as the Back variant, labelled for PIN re-entry; no click
    // listener is set here.
    ButtonForImage btnForImage = (ButtonForImage) view.findViewById(R.id.base_btn_title_left);
    Drawable icon = getResources().getDrawable( R.drawable.back );
    btnForImage.setText(getString(R.string.PIN_BUTTON));
    btnForImage.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

    return btnForImage;
  }

  /**
   * Editテキスト部分にマスク設定
   * @param editTextId: id
   * @param str : 設定文字列
   */
  protected EditText maskViewEditText (final int editTextId, StringBuilder str) {
    // The password variation is ORed into the existing input type, so the input class bits are
    // kept; this variation masks input only when the class is TYPE_CLASS_NUMBER.
    EditText editText = (EditText) rootView.findViewById(editTextId);
    editText.setInputType(editText.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    return editText;
  }

  /**
   * FragmentManagerにセットされた際に実行されます。
   * Activity のインスタンスを引数に取り処理を行います。
   *
   * @param activity 紐付くActivity
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The cast throws ClassCastException if the host Activity is not a TabActivity.
    tabActivity = (TabActivity) activity;

    //Managerの取得を行う
    manager = tabActivity.getAppObj().getManager();
  }

  /**
   * 画面遷移時のアニメーションを返します。
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Open transitions slide the new screen in from the right and the old one out to the left;
    // close transitions reverse this. Any other transit uses the default animation.
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      return AnimationUtils.loadAnimation(getActivity(),
              enter ? R.anim.in_right : R.anim.out_left);
    } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      return AnimationUtils.loadAnimation(getActivity(),
              enter ? R.anim.in_left : R.anim.out_right);
    }

    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  /**
   * Fragmentの初回表示時に呼び出されます。
   * 現在のタブタグをIntentに保持します。
   */

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Returns null, so a subclass inflates and returns its own layout; this base call only resets
    // the back-key flag and records the tab.
    super.onCreateView(inflater, container, savedInstanceState);

    // 変数初期化処理
    tabActivity.backKeyPressed = false;

    Intent intent = tabActivity.getAppObj().getIntent();

    if(intent != null){
      // Stored under the tabhost-id key that clearExtras keeps, so the current tab tag survives
      // clearing.
      intent.putExtra(String.valueOf(android.R.id.tabhost), tabActivity.getTabHost().getCurrentTabTag());
    }

    return null;

  }

  /**
   * Fragmentが別のフラグメントに置き換わった時or 破棄されたときに呼ばれます。
   */
  @Override
  public void onDetach() {
    super.onDetach();

    // The tab bar is made visible again whenever a fragment detaches.
    tabActivity.setTabView(View.VISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Undoes the tab disabling done by the Back title button.
    tabActivity.setTabEnabled(true);

    // When pendingResume is set, the class stored in the shared Intent replaces this fragment. The
    // method then returns, so restartApp is not checked.
    if (pendingResume) {
      Intent intent = tabActivity.getAppObj().getIntent();
      // 再開先画面情報取得
      Class<?> cls = null;

      // 設定画面からの再開
      if (resumeSetting) {
        cls = (Class<?>) intent.getSerializableExtra("resumeFragmnetSetting");
        // Clear
        intent.removeExtra("resumeFragmnetSetting");
      }

      // TS待ち画面からの再開
      if (resumeTs) {
        // If both flags are set, the TS target overwrites the settings target; both extras are
        // removed either way.
        cls = (Class<?>) intent.getSerializableExtra("resumeFragmnetTs");
        // Clear
        intent.removeExtra("resumeFragmnetTs");
      }

      if (cls != null) {
        // 画面遷移
        try {
          Fragment fragment;
          // Top-level classes use Class.newInstance. Member classes use getConstructor, which
          // needs a public no-argument constructor. Any reflection or cast failure lands in the
          // catch below.
          if (!cls.isMemberClass()) {
            fragment = (Fragment) cls.newInstance();
          } else {
            fragment = (Fragment) cls.getConstructor().newInstance();
          }

          // Matched by simple name, the TS-wait and error screens get their saved argument Bundle
          // from the Intent. The Bundle is then removed so it is not replayed.
          if ((cls.getSimpleName()).equals("TsWaitFragment")) {
            Bundle b = intent.getBundleExtra("bundleNameTsWait");
            intent.removeExtra("bundleNameTsWait");
            fragment.setArguments(b);
          }

          if ((cls.getSimpleName()).equals("ErrorFragment")) {
            Bundle b = intent.getBundleExtra("bundleNameError");
            intent.removeExtra("bundleNameError");
            fragment.setArguments(b);
          }

          // Replaces the root container's content and tags the new fragment with the current tab
          // tag, as showErrorFragment does.
          FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
          fragmentTransaction.replace(R.id.root_fragment, fragment, tabActivity.getTabHost().getCurrentTabTag());
          fragmentTransaction.commit();
        } catch (Exception e) {
          // Any failure while building or committing the target ends in the generic error screen,
          // with only the exit button and memory clearing enabled.
          showErrorActivity(getString(R.string.SEH_ET6_A999),
                  null,
                  false,
                  false,
                  true,
                  true);
        }
      } else {
        // 想定外の画面
        showErrorActivity(getString(R.string.SEH_ET6_A999),
                null,
                false,
                false,
                true,
                true);
      }
      return;
    }

    // Relaunches using the shared Intent and finishes the tab activity; this is reached only when
    // no pending resume was handled.
    if (restartApp) {
      // アプリ再起動
      startActivity(tabActivity.getAppObj().getIntent());
      tabActivity.finish();
    }
  }

  /**
   * ブラウザアクティビティ起動処理。
   *
   * @throws OtpException
   */
  protected void openBrowser(String url) throws OtpException {

    // A null or empty URL raises OtpException instead of launching. startActivity throws
    // ActivityNotFoundException if no app handles ACTION_VIEW for the URI.
    if (SecurityUtils.isNullOrEmpty(url)) {
      throw new OtpException();
    }
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    startActivity(intent);
  }

  /**
   * メーラーアクティビティ起動処理。
   *
   * @throws OtpException
   */
  protected void openMail(String mailTo) throws OtpException {

    if (SecurityUtils.isNullOrEmpty(mailTo)) {
      throw new OtpException();
    }

    // ACTION_SENDTO with a mailto: URI targets email apps; the subject and body are preset to
    // empty strings.
    Uri uri = Uri.parse("mailto:" + mailTo);
    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
    intent.putExtra(Intent.EXTRA_SUBJECT,"");
    intent.putExtra(Intent.EXTRA_TEXT,"");

    startActivity(intent);
  }

  /**
   * タイトル設定
   */
  protected void setTitleName(View view, String title) {
    TextView textView = (TextView) view.findViewById(R.id.base_tv_title);
    textView.setText(title);
  }


  /**
   * 各項目のフォントカラー設定
   * @param layout Viewgroup (fragment)
   */
  protected void settingFontColor(ViewGroup layout) {
    View view;
    // Checks only direct children and matches by exact class, so subclasses of the listed widgets
    // are skipped. FrameLayout, LinearLayout and RelativeLayout children are handled recursively.
    for(int i=0; i < layout.getChildCount(); i++){
      view = (View)layout.getChildAt(i);

      if(view.getClass() == TextView.class ) {
        TextView textView=(TextView)view;
        textView.setTextColor(getFontColor());
      }
      if(view.getClass() == WrapTextView.class ) {
        WrapTextView wrapTextView=(WrapTextView)view;
        wrapTextView.setTextColor(getFontColor());
      }
      if(view.getClass() == ButtonForImage.class ) {
        ButtonForImage buttonForImage=(ButtonForImage)view;
        // ButtonForImage gets a transparent fill with a border in the font colour, plus text in
        // that colour.
        buttonForImage.setBackground(createButtonDrawable(0, getFontColor()));
        buttonForImage.setTextColor(getFontColor());
      }
      // Plain Buttons take the title font colour, unlike the other widgets here.
      if(view.getClass() == Button.class ) {
        Button button=(Button)view;
        button.setTextColor(getTitleFontColor());
      }
      if(view.getClass() == EditText.class ) {
        EditText editText=(EditText)view;
        editText.setTextColor(getFontColor());
      }
      if(view.getClass() == CheckBox.class ) {
        CheckBox checkBox=(CheckBox)view;
        checkBox.setTextColor(getFontColor());
      }
      if(view.getClass() == FrameLayout.class ){
        settingFontColor((FrameLayout)view);
      }
      if(view.getClass() == LinearLayout.class ){
        settingFontColor((LinearLayout)view);
      }
      if(view.getClass() == RelativeLayout.class ){
        settingFontColor((RelativeLayout)view);
      }
      // A ScrollView is descended into only when its first child is a LinearLayout.
      if(view.getClass() == ScrollView.class ){
        ScrollView s = (ScrollView)view;
        View view2 = s.getChildAt(0);
        if(view2.getClass() == LinearLayout.class ){
          settingFontColor((LinearLayout)view2);
        }
      }
    }
  }

  /**
   * ErrorActivity起動処理。
   *
   * @param errorMessageKey エラーメッセージキー
   * @param messageArguments エラーメッセージのプレースホルダ置換パラメタ
   * @param nextButtonFlg ${次へ}ボタンの表示フラグ
   * @param updateButtonFlg ${更新}ボタンの表示フラグ
   * @param exitButtonFlg ${終了}ボタンの表示フラグ
   * @param memoryClearFlg メモリクリアフラグ
   */
  protected void showErrorActivity(String errorMessageKey,
                                   ArrayList<String> messageArguments,
                                   boolean nextButtonFlg,
                                   boolean updateButtonFlg,
                                   boolean exitButtonFlg,
                                   boolean memoryClearFlg) {
    Intent intent = new Intent(getActivity(), ErrorActivity.class);
    intent.putExtra("errorMessage", errorMessageKey);
    // A null argument list is replaced by an empty one, so the extra always holds a list.
    if (messageArguments == null) {
      messageArguments = new ArrayList<String>();
    }
    intent.putStringArrayListExtra("messageArgument", messageArguments);
    intent.putExtra("nextButtonFlg", nextButtonFlg);
    intent.putExtra("updateButtonFlg", updateButtonFlg);
    intent.putExtra("exitButtonFlg", exitButtonFlg);
    intent.putExtra("memoryClearFlg", memoryClearFlg);

    // The new Intent also becomes the app object's shared Intent, replacing the one the other
    // helpers read and write.
    tabActivity.getAppObj().setIntent(intent);

    startActivity(intent);

    // The tab activity finishes once the error activity is started.
    tabActivity.finish();
  }

  /**
   * エラーダイアログ起動処理。
   *
   * @param errorMessageKey エラーメッセージキー
   * @param messageArguments エラーメッセージのプレースホルダ置換パラメタ
   */
  protected void showErrorDialog(String errorMessageKey, ArrayList<String> messageArguments) {

    try {
      //Intentからエラーダイアログ表示に関する情報を取得。
      final Intent intent = tabActivity.getAppObj().getIntent();

      //ダイアログが既にアクティブでないことを確認。
      if (tabActivity.errorDialog != null && tabActivity.errorDialog.isShowing()) {
        // Only one error dialog at a time: a call made while one is showing is dropped.
        return;
      }

      //メッセージキーを元に表示メッセージを特定し、プレースホルダを置換。
      String errorMessage = tabActivity.getDialogMessage(errorMessageKey, messageArguments);


      //エラーダイアログ設定処理。
      AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity);

      //アラートダイアログのメッセージを設定
      builder.setMessage(errorMessage);

      //OKボタンの表示文字設定
      String okButtonString = getResources().getString(R.string.OK_BUTTON);
      // The message that CustomFragmentTabHost shows when the privacy policy is not accepted gets
      // a Back label instead of OK.
      if (errorMessageKey.equals(getString(R.string.FORMS29_MSG1))) {
        okButtonString = getResources().getString(R.string.BACK_BUTTON);
      }
      //OKボタンを設定
      builder.setPositiveButton(okButtonString, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          // 再タップ可能
          tabActivity.setTabEnabled(true);
          // 変数初期化
          tabActivity.backKeyPressed = false;
          // ダイアログ表示情報をクリア
          intent.putExtra("dispErrorDialog", false);
          // Clearing these on OK undoes the record written after show(), so the Intent shows a
          // dialog only while one is open.
          intent.putExtra("errorDialogMes", "");
          intent.putStringArrayListExtra("errorDialogMesArg", new ArrayList<String>());
        }
      });

      //画面外をタッチした時にダイアログが閉じないようにする
      builder.setCancelable(false);

      //アラートダイアログをセットして表示
      tabActivity.errorDialog = builder.create();

      // requestWindowFeature must come before show(); Android rejects feature requests once
      // content has been added.
      tabActivity.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      tabActivity.errorDialog.show();

      //ダイアログ表示情報を保持
      intent.putExtra("dispErrorDialog", true);
      // The raw message key and arguments are stored, not the resolved text.
      intent.putExtra("errorDialogMes", errorMessageKey);
      intent.putStringArrayListExtra("errorDialogMesArg", messageArguments);

    } catch (OtpException e) {
      // An OtpException from the steps above switches to the full-screen error activity.
      showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
    }
  }


  /**
   * エラーフラグメント起動処理。
   *
   * @param errorMessageKey エラーメッセージキー
   * @param messageArguments エラーメッセージのプレースホルダ置換パラメタ
   * @param nextButtonFlg ${次へ}ボタンの表示フラグ
   * @param updateButtonFlg ${更新}ボタンの表示フラグ
   * @param exitButtonFlg ${終了}ボタンの表示フラグ
   * @param memoryClearFlg メモリクリアフラグ
   */
  protected void showErrorFragment(String errorMessageKey,
                                   ArrayList<String> messageArguments,
                                   boolean nextButtonFlg,
                                   boolean updateButtonFlg,
                                   boolean exitButtonFlg,
                                   boolean memoryClearFlg) {

    // Unlike showErrorActivity, a null argument list is passed through unchanged. The error is
    // shown by replacing the root container within the same activity.
    Fragment errorFragment = new ErrorFragment();
    Bundle b = new Bundle();

    b.putString("errorMessage",errorMessageKey);
    b.putStringArrayList("messageArgument",messageArguments);
    b.putBoolean("nextButtonFlg", nextButtonFlg);
    b.putBoolean("updateButtonFlg", updateButtonFlg);
    b.putBoolean("exitButtonFlg", exitButtonFlg);
    b.putBoolean("memoryClearFlg", memoryClearFlg);

    errorFragment.setArguments(b);

    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.root_fragment, errorFragment, tabActivity.getTabHost().getCurrentTabTag());
    fragmentTransaction.commit();
  }

  /**
   * タイトルバーの色設定を行います。
   *
   * @param view Fragmentの端末表示レイアウトクラス
   */
  protected void updateLayout(View view) {

    //背景色設定（タイトルバー）
    LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.base_layout_title);
    // Both gradient stops use the same colour, giving a flat title-bar fill.
    baseLayout.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { getTitleBackgroundColor(), getTitleBackgroundColor() }));

    //フォントカラー設定（タイトル）
    TextView title = (TextView) view.findViewById(R.id.base_tv_title);
    title.setTextColor(getTitleFontColor());

    //フォントカラー設定（左の「戻る」ボタン）
    ButtonForImage leftbBtn = (ButtonForImage) view.findViewById(R.id.base_btn_title_left);
    leftbBtn.setTextColor(getTitleFontColor());

    //フォントカラー設定（右の「次へ」ボタン）
    ButtonForImage rightBtn = (ButtonForImage) view.findViewById(R.id.base_btn_title_right);
    rightBtn.setTextColor(getTitleFontColor());
  }
}
