/*
 * On each alarm broadcast it checks for notices and replies, then schedules the next alarm, which
 * keeps the polling going.
 */
package selderia.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 提醒闹钟：查通知与留言回复，再排下一次。 */
public class NoticePollReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        NotificationHelper.checkAndNotify(ctx);
        NotificationHelper.scheduleNext(ctx);
    }
}
