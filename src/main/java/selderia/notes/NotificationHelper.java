/*
 * Polls the cloud for the account's pending lesson notices and feedback replies, and posts at most
 * one status-bar notification of each kind when something newer than the last seen value appears.
 * The last seen notice id and reply time are kept in the "app" SharedPreferences, the same file
 * Pref uses. Each value is updated before the post, so the same batch is not announced twice. Both
 * notifications open MainActivity with a tab extra of 2, and scheduleNext sets an alarm that
 * broadcasts to NoticePollReceiver 15 minutes later.
 */
package selderia.notes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * 通知处理：有待确认消课或留言回复时弹通知。
 * 本地记「已处理到哪条通知 id」，轮询若有更新的未确认通知 → 通知栏提示一条。
 */
public class NotificationHelper {
    /**
     * Channel id shared by both notification kinds, which is why ensureChannel runs before each
     * post on API 26 and later.
     */
    public static final String CH = "lesson_notice";

    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not fail, so this can be called
            // before every post.
            nm.createNotificationChannel(new NotificationChannel(CH, "消课通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** 轮询云端，有未确认通知则通知栏提示（仅对比上次已处理的 id；失败静默） */
    public static void checkAndNotify(Context ctx) {
        String account = Pref.account(ctx);
        if (account.isEmpty()) return;
        // The application context is kept because the callbacks may run after the caller's context
        // is gone.
        final Context app = ctx.getApplicationContext();
        Cloud.myNotices(account, new Cloud.NoticesCb() {
            @Override public void onOk(List<Cloud.Notice> notices) {
                if (notices.isEmpty()) return;
                SharedPreferences sp = app.getSharedPreferences("app", Context.MODE_PRIVATE);
                // Only the largest id counts. With 40 stored and ids 38 and 41 returned, maxId is
                // 41, so a notification is posted and 41 is stored, and a later poll returning the
                // same ids posts nothing.
                long last = sp.getLong("last_notice_id", 0);
                long maxId = 0;
                for (Cloud.Notice n : notices) maxId = Math.max(maxId, n.id);
                if (maxId <= last) return;           // 没有新的待确认通知
                sp.edit().putLong("last_notice_id", maxId).apply();

                ensureChannel(app);
                // The first element supplies the text. With one notice the body names it and asks
                // for confirmation, and with several it shows the count and labels the first one
                // as the latest.
                Cloud.Notice head = notices.get(0);
                String kind = "t".equals(head.type) ? "老师已授" : "学员消课";
                String body = notices.size() == 1
                        ? kind + "：" + head.courseName + " 第" + head.seq + "节 " + head.date + "，请确认"
                        : "共 " + notices.size() + " 条待确认，最新：" + kind + " " + head.courseName + " 第" + head.seq + "节";

                // Request codes 0 and 1 keep the two PendingIntents separate, because their
                // Intents match and would otherwise share one PendingIntent.
                PendingIntent pi = PendingIntent.getActivity(app, 0,
                        new Intent(app, MainActivity.class).putExtra("tab", 2),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The fixed notification ids 1001 and 1002 make each new post replace the previous
                // one of the same kind instead of stacking.
                Notification n = new NotificationCompat.Builder(app, CH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("今天有课 · 消课待确认")
                        .setContentText(body)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build();
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1001, n);
            }
            // Failures are ignored without any message.
            @Override public void onFail(String m) {}
        });
        // 第二类：留言有回复 → 弹通知（按回复时间去重）
        Cloud.myReplies(account, new Cloud.RepliesCb() {
            @Override public void onOk(List<Cloud.FeedbackReply> reps) {
                if (reps.isEmpty()) return;
                SharedPreferences sp = app.getSharedPreferences("app", Context.MODE_PRIVATE);
                long lastReply = sp.getLong("last_reply_time", 0);
                Cloud.FeedbackReply head = reps.get(0);
                long maxTime = 0;
                for (Cloud.FeedbackReply r : reps) maxTime = Math.max(maxTime, r.time);
                // Works like the notice check but compares reply times: nothing is posted unless
                // some reply is newer than the stored time.
                if (maxTime <= lastReply) return;
                sp.edit().putLong("last_reply_time", maxTime).apply();
                ensureChannel(app);
                String body = "管理员回复：" + head.reply;
                // A body longer than 80 characters is cut to 80 and an ellipsis is appended.
                if (body.length() > 80) body = body.substring(0, 80) + "…";
                PendingIntent pi = PendingIntent.getActivity(app, 1,
                        new Intent(app, MainActivity.class).putExtra("tab", 2),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification n = new NotificationCompat.Builder(app, CH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("今天有课 · 留言回复")
                        .setContentText(body)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build();
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1002, n);
            }
            @Override public void onFail(String m) {}
        });
    }

    /** 安排下一次轮询的系统闹钟（15 分钟后，空闲时也允许触发） */
    public static void scheduleNext(Context ctx) {
        // 15 × 60 × 1000 = 900000 ms from now.
        long ms = System.currentTimeMillis() + 15 * 60 * 1000L;
        Intent i = new Intent(ctx, NoticePollReceiver.class);
        // The fixed request code 11 with FLAG_UPDATE_CURRENT makes each new schedule replace the
        // pending alarm rather than add a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 11, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle fires only once, so polling continues only if this method is called
        // again.
        if (am != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
    }

}
