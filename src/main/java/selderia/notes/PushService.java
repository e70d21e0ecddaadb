/*
 * Receives push-service callbacks. Each new token is stored and, when an account is signed in,
 * reported to the cloud with the device id. A data message with a non-empty title becomes a local
 * notification that opens MainActivity. getTokenBlocking fetches a token on demand and returns an
 * empty string on any error.
 */
package selderia.notes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class PushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        Context app = getApplicationContext();
        if (token == null || token.isEmpty()) return;
        Pref.setHwToken(app, token);
        String account = Pref.account(app);
        // Without a signed-in account the token is stored but not reported.
        if (account.isEmpty()) return;
        Cloud.reportPushToken(account, Pref.deviceId(app), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null || message.getDataOfMap() == null) return;
        String title = message.getDataOfMap().get("title");
        String body = message.getDataOfMap().get("body");
        // Messages without a title are dropped, and a missing body becomes empty text.
        if (title == null || title.isEmpty()) return;

        NotificationHelper.ensureChannel(this);
        Intent it = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 3, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification no = new NotificationCompat.Builder(this, "lesson_notice")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body == null ? "" : body)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id means a newer push replaces the previous notification instead of stacking
        // with it.
        if (nm != null) nm.notify(1003, no);
    }

    /** 手动拉 token，失败返回空串 */
    public static String getTokenBlocking(Context app, String appId) {
        try {
            return HmsInstanceId.getInstance(app).getToken(appId);
        } catch (Throwable e) {
            return "";
        }
    }
}
