/*
 * Reuses AddTokenActivity for the first registration by lowering the minimum registered token
 * count it accepts to zero.
 */
package jp.co.renriza;

/**
 * 初回トークン登録画面。
 * 登録済みトークンが0件の時に表示し、トークン追加画面と同じ手順で1件目を登録する
 * (トークン追加画面は1件以上登録済みの時だけ受け付ける)。
 * 登録後は追加完了画面からトークン名変更画面へ進み、1件目として削除確認(初期登録完了)へ振り分けられる。
 */
public class InitActivity extends AddTokenActivity {

    @Override
    protected int minRegisteredTokenCount() {
        return 0;
    }
}
