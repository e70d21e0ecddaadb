/*
 * Wraps the "app" SharedPreferences in static getters and setters for the local role,
 * server-granted roles, device id, session fields and push token state. Every read supplies a
 * default, so an absent key yields "", 0 or the student role instead of null. Setters for the
 * server roles, token and push values store null as "". All writes use apply, which saves
 * asynchronously.
 */
package selderia.notes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/** 本地会话存储（SharedPreferences "app"） */
public class Pref {
    public static final String TEACHER = "teacher";
    public static final String STUDENT = "student";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** 是否已选过本地角色 */
    public static boolean hasRole(Context c) { return p(c).contains("role"); }
    /**
     * An unset role reads as student, so hasRole(Context) is the only way to tell that no role has
     * been chosen.
     */
    public static String role(Context c) {
        // 未设置→学生
        return p(c).getString("role", STUDENT);
    }
    public static boolean isTeacher(Context c) { return TEACHER.equals(role(c)); }

    public static void setRole(Context c, String role) { p(c).edit().putString("role", role).apply(); }

    /** 服务器下发的角色串；无 key → 空串 */
    public static String roles(Context c) { return p(c).getString("server_role", ""); }
    public static void setRoles(Context c, String roles) { p(c).edit().putString("server_role", roles == null ? "" : roles).apply(); }
    /** 是否拥有指定角色；未拉到 server_role 时放行 true */
    public static boolean hasRole(Context c, boolean teacher) {
        String rv = roles(c);
        if (rv.isEmpty()) return true;          // 无 server_role：放行
        return rv.contains(teacher ? TEACHER : STUDENT);
    }
    /**
     * Unlike hasRole, an empty server role yields false here.
     */
    public static boolean hasBothRoles(Context c) {
        String rv = roles(c);
        return rv.contains(TEACHER) && rv.contains(STUDENT);
    }
    /**
     * Teacher wins when both are present, and student is returned when neither is present.
     */
    public static String firstRole(Context c) {
        String rv = roles(c);
        if (rv.contains(TEACHER)) return TEACHER;
        if (rv.contains(STUDENT)) return STUDENT;
        return STUDENT;
    }

    /** 稳定设备 id：首次取 Android ID（取不到则按时间戳生成），写入 SP；之后恒定 */
    @SuppressLint("HardwareIds")
    public static String deviceId(Context c) {
        String d = p(c).getString("device_id", "");
        if (d.isEmpty()) {
            android.content.ContentResolver cr = c.getContentResolver();
            d = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
            if (d == null || d.isEmpty()) d = "dev" + Long.toHexString(System.currentTimeMillis());
            p(c).edit().putString("device_id", d).apply();
        }
        return d;
    }

    public static String token(Context c) { return p(c).getString("token", ""); }
    public static void setToken(Context c, String t) { p(c).edit().putString("token", t == null ? "" : t).apply(); }

    /** 华为推送 App ID */
    public static String hmsAppId(Context c) { return p(c).getString("hms_app_id", ""); }
    public static void setHmsAppId(Context c, String v) { p(c).edit().putString("hms_app_id", v == null ? "" : v).apply(); }

    /** 华为推送设备 token（取到后上报） */
    public static String hwToken(Context c) { return p(c).getString("hw_token", ""); }
    public static void setHwToken(Context c, String v) { p(c).edit().putString("hw_token", v == null ? "" : v).apply(); }
    /** 上次「尝试取令牌」的时间戳（用于冷却） */
    public static long hmsTryAt(Context c) { return p(c).getLong("hms_try_at", 0L); }
    public static void setHmsTryAt(Context c, long v) { p(c).edit().putLong("hms_try_at", v).apply(); }

    /** 登录会话：uid / account / nickname */
    public static boolean loggedIn(Context c) { return p(c).getLong("uid", 0L) > 0; }
    public static long uid(Context c) { return p(c).getLong("uid", 0L); }
    public static String account(Context c) { return p(c).getString("account", ""); }
    public static String nickname(Context c) { return p(c).getString("nickname", ""); }
    /**
     * All three session fields are written in one edit, so they are saved together.
     */
    public static void setSession(Context c, long uid, String account, String nickname) {
        p(c).edit().putLong("uid", uid).putString("account", account).putString("nickname", nickname).apply();
    }

    /** 退出登录：清会话、server_role 和 token；device_id 与本地 role 保留 */
    public static void logout(Context c) {
        p(c).edit().remove("uid").remove("account").remove("nickname").remove("server_role").remove("token").apply();
    }
}
