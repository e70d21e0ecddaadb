/*
 * Fetches a push token on a background thread and reports it to the cloud. It is guarded by a
 * running flag, a check for a stored token, and a 10-minute cooldown whose timestamp is recorded
 * before each attempt.
 */
package selderia.notes;

import android.content.Context;

/** 华为推送注册：已登录且云功能开启时，在后台线程取令牌并上报。 */
public final class PushRegistrar {
    /**
     * volatile, so the worker's reset in finally is seen by callers on other threads.
     */
    private static volatile boolean running = false;
    private PushRegistrar() {}

    /** 在后台线程取令牌并上报。需已登录、云功能开启且已有 App ID。异常全部吞掉。 */
    public static void register(Context ctx) {
        if (running) return;
        final Context app = ctx.getApplicationContext();
        if (!Config.CLOUD_ENABLED || !Pref.loggedIn(app)) return;
        final String cpId = Pref.hmsAppId(app);
        if (cpId.isEmpty()) return;                         // 无 App ID → 跳过
        if (!Pref.hwToken(app).isEmpty()) return;          // 已有令牌 → 不重复取
        if (System.currentTimeMillis() - Pref.hmsTryAt(app) < 10 * 60 * 1000L) return;  // 10 分钟内已尝试 → 冷却
        running = true;
        // The attempt time is saved before the thread starts, so a failed fetch still counts
        // toward the cooldown.
        Pref.setHmsTryAt(app, System.currentTimeMillis());
        new Thread(new Runnable() { @Override public void run() {
            try {
                String token = PushService.getTokenBlocking(app, cpId);
                if (token != null && !token.isEmpty()) {
                    Pref.setHwToken(app, token);
                    Cloud.reportPushToken(Pref.account(app), Pref.deviceId(app), token);
                }
            } catch (Throwable t) { /* 失败静默 */ } finally {
                running = false;
            }
        }}).start();
    }

    /** 登录入口调用：先清旧令牌（避免切账号复用），再据当前状态注册（含 10 分钟冷却/已注册跳过）。 */
    public static void onLogin(Context ctx) {
        // Clearing the stored token lets register get past its already-has-token check.
        Pref.setHwToken(ctx, "");
        register(ctx);
    }
}
