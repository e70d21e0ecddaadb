// Stand-in for the push SDK, which cannot be had here (see README).
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push SDK's message service, which cannot be had here (see README): a plain
 * Service whose callbacks the app overrides; nothing delivers pushes to it but its callers.
 */
public abstract class HmsMessageService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
