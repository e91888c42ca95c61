/*
 * Receives Firebase Cloud Messaging data messages and turns each one that has both a title and a
 * text into a system notification. Tapping it opens StartActivity with the text attached as an
 * extra. Whenever Firebase issues a new registration token, it is stored through TokenDataHelper.
 */
package jp.co.renriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import jp.co.renriza.R;
import jp.co.renriza.StartActivity;
import jp.co.renriza.utils.TokenDataHelper;

public class GcmIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Only the data map is read; the title is taken from "message" and the text from "info".
        Map<String, String> data = message.getData();

        if (data != null && !data.isEmpty()) {
            String titleMessage = data.get("message");
            String pushMessage = data.get("info");
            // Both values must be non-empty, otherwise the message is dropped without a
            // notification.
            if (!TextUtils.isEmpty(titleMessage)
                    && !TextUtils.isEmpty(pushMessage)) {
                sendNotification(titleMessage, pushMessage);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called when Firebase issues or rotates the registration token, so the stored device id
        // follows the latest token.
        TokenDataHelper.saveDeviceId(token);
    }

    private void sendNotification(String titleMessage, String pushMessage) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
        // プッシュ通知からのアプリ起動で使用するフラグ
        notificationIntent.putExtra("pushStartFlg", true);
        // プッシュ通知のメッセージ
        notificationIntent.putExtra("pushMessage", pushMessage);

        int flag;
// Apps targeting Android 12 (API 31) and later must state the mutability of each PendingIntent;
// older versions get only FLAG_UPDATE_CURRENT.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        //Android 12以上の処理
        flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
} else {
        //Android 12未満の処理
        flag = PendingIntent.FLAG_UPDATE_CURRENT;
}
        // A fixed request code of 0 and the same target give one shared PendingIntent, since
        // extras do not tell PendingIntents apart. FLAG_UPDATE_CURRENT overwrites its extras with
        // the newest pushMessage.
        PendingIntent intent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, flag);

        // The public version is shown in place of the full notification on a secure lock screen;
        // it carries the same title and tap action.
        Notification.Builder publicNotificationBuilder = new Notification.Builder(this);
        publicNotificationBuilder.setSmallIcon(R.drawable.lp_ic_alpha_only);
        publicNotificationBuilder.setContentTitle(titleMessage);
        publicNotificationBuilder.setContentIntent(intent);
        publicNotificationBuilder.setAutoCancel(true);
        // On Android 8.0 and later the channel id must name a channel that already exists, or the
        // notification is not shown.
        publicNotificationBuilder.setChannelId("OtpbChannelTs");

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.lp_ic_alpha_only);
        notificationBuilder.setContentTitle(titleMessage);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPublicVersion(publicNotificationBuilder.build());
        notificationBuilder.setChannelId("OtpbChannelTs");

        // A random id per notification keeps new notifications from replacing earlier ones, though
        // two ids can still collide.
        Random random = new Random(System.currentTimeMillis());
        int notificationId = random.nextInt();

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }
}
