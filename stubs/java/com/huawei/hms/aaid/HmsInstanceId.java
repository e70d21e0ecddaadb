// Stand-in for the push SDK, which cannot be had here (see README).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push SDK's token source, which cannot be had here (see README): hands out
 * one random token per app id and install, kept in the stand-in's own preferences.
 */
public class HmsInstanceId {
    private final SharedPreferences prefs;

    private HmsInstanceId(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context c) { return new HmsInstanceId(c); }

    public String getToken(String appId) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("no app id");
        String t = prefs.getString(appId, "");
        if (t.isEmpty()) {
            t = appId + ":" + UUID.randomUUID();
            prefs.edit().putString(appId, t).apply();
        }
        return t;
    }
}
