/*
 * Wraps every call to the notes server: each public method packs its arguments into a string map,
 * and `call` adds the action name, the device id and any saved session token, then posts the form
 * through `HttpUtil.post`. The JSON reply is checked for a non-zero `ok`. Success goes to `onOk`
 * and everything else to `onFail`, often through a typed callback that copies the reply into plain
 * field classes. `setAppContext` should run before any request, because `call`, `saveToken` and
 * `handleKicked` only read or write `Pref` when that context is set. A `kicked` reply clears the
 * login and notifies at most one listener, on the main thread.
 */
package selderia.notes;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 云服务客户端：所有接口经 HttpUtil.post 以 POST 表单调用服务端，结果以回调返回。 */
public class Cloud {

    /**
     * Application context shared by all static calls; while it is null, requests go out without
     * `device_id` or token, and no token is saved or cleared.
     */
    private static volatile Context appContext;

    /**
     * When non-null and non-empty, this URL is used by `call` instead of `Config.SERVER_URL`.
     */
    private static volatile String urlOverride = null;
    public static void setUrlOverride(String url) { urlOverride = url; }

    /**
     * Only the first call takes effect, since later calls see a non-null field. Storing the
     * application context rather than the passed one avoids holding an Activity.
     */
    public static void setAppContext(Context ctx) {
        if (appContext == null) appContext = ctx.getApplicationContext();
    }

    /**
     * Joins manufacturer and model with one space, using empty text for a null part. A null
     * manufacturer with model "X1" gives " X1", and both null gives a single space.
     */
    public static String deviceName() {
        String m = Build.MANUFACTURER;
        String d = Build.MODEL;
        return (m == null ? "" : m) + " " + (d == null ? "" : d);
    }

    /**
     * Raw result callback. `onOk` gets the whole reply object only when its `ok` field is
     * non-zero.
     */
    public interface Cb {
        void onOk(JSONObject r);
        void onFail(String msg);
    }

    /**
     * Central request path used by every method below. Note that it writes into the caller's
     * `params` map rather than a copy.
     */
    private static void call(String act, Map<String, String> params, final Cb cb) {
        // An empty override counts as unset, so setting `""` falls back to the configured server
        // address.
        String url = (urlOverride != null && !urlOverride.isEmpty()) ? urlOverride : Config.SERVER_URL;
        // With no address, the failure is reported synchronously on the calling thread, and no
        // request is made.
        if (url.isEmpty()) { cb.onFail("未配置服务器地址"); return; }
        // Put after the caller's entries, so a caller-supplied "act" key would be replaced.
        params.put("act", act);
        // 每次请求都带上 device_id，有 token 时也带上 token
        Context c = appContext;
        // Any `device_id` the caller put in the map is overwritten here. An empty token is left
        // out instead of being sent blank. An exception from `Pref` is swallowed, and the request
        // still goes out, possibly with `device_id` but no token.
        if (c != null) {
            try {
                params.put("device_id", Pref.deviceId(c));
                String t = Pref.token(c);
                if (!t.isEmpty()) params.put("token", t);
            } catch (Exception ignored) {}
        }
        // Which thread runs `onResult` and `onError` is decided by `HttpUtil`. The callbacks below
        // are invoked on that same thread; only the kicked notice is moved to the main thread.
        HttpUtil.post(url, params, new HttpUtil.Cb() {
            public void onResult(String body) {
                try {
                    // A body that is not a JSON object throws here and is reported through the
                    // catch below, with the raw body appended.
                    JSONObject r = new JSONObject(body);
                    // A missing `ok` field counts as 0, so any reply without an explicit non-zero
                    // `ok` is treated as a failure.
                    if (r.optInt("ok", 0) == 0) {
                        // 被踢：清登录态 + 通知，随后照常回调 onFail
                        if ("kicked".equals(r.optString("code")))
                            handleKicked(r.optString("msg", "账号已在其他设备退出登录，请重新登录"));
                        // The server's `msg` is passed through, with a generic message when it is
                        // absent.
                        cb.onFail(r.optString("msg", "操作失败"));
                    } else cb.onOk(r);
                } catch (Exception e) { cb.onFail("返回解析失败: " + body); }
            }
            // Transport errors are prefixed so the UI can tell them apart from server-side
            // failures.
            public void onError(String err) { cb.onFail("网络错误: " + err); }
        });
    }

    // —— 被踢下线：清除登录态并在主线程通知监听者 ——
    // lastKickedAt 防抖：5 秒内只通知一次。
    private static volatile KickedListener kickedListener;
    /**
     * Wall-clock time of the last notification, in milliseconds. It starts at 0, so the first kick
     * always passes the 5-second check.
     */
    private static volatile long lastKickedAt = 0;

    public interface KickedListener { void onKicked(String msg); }
    /**
     * Only one listener is kept; setting another replaces it, and setting null turns off
     * notifications.
     */
    public static void setKickedListener(KickedListener l) { kickedListener = l; }

    /**
     * The login is cleared on every kicked reply, even inside the debounce window; only the
     * notification is throttled.
     */
    private static void handleKicked(String msg) {
        Context c = appContext;
        if (c != null) Pref.logout(c);
        long now = System.currentTimeMillis();
        // Kicks at 1000 ms and 4000 ms: the second gives 3000 < 5000 and returns. A kick at 7000
        // ms gives 6000 and notifies again.
        if (now - lastKickedAt < 5000) return;
        // The timestamp is updated before the listener check, so a kick with no listener still
        // starts a new 5-second window.
        lastKickedAt = now;
        KickedListener l = kickedListener;
        if (l == null) return;
        // The listener runs later on the main thread. It receives the captured message and
        // listener, not the current field values.
        new Handler(Looper.getMainLooper()).post(() -> l.onKicked(msg));
    }

    // —— 登录 / 注册 ——
    public interface UserCb { void onOk(long uid, String account, String nickname, String roles); void onFail(String msg); }

    // 按键值对交替组装参数表
    private static Map<String, String> buildParams(String... kv) {
        // Reads the arguments as key/value pairs. With an odd count, the last key has no value and
        // is skipped: ("a","1","b") gives {a=1}. A repeated key keeps its last value.
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Sends the account data plus the device name. On success the session token is stored before
     * the caller hears of it.
     */
    public static void register(String account, String pass, String nick, String roles,
                                 String email, String code, final UserCb cb) {
        // The `pass` argument is sent as given under `pass_hash`; no hashing happens in this
        // method.
        Map<String, String> p = buildParams("account", account, "pass_hash", pass,
                "nickname", nick, "roles", roles, "email", email, "code", code);
        p.put("device_name", deviceName());
        call("register", p, new Cb() {
            public void onOk(JSONObject r) {
                saveToken(r);
                // A missing `uid` reads as 0 and a missing `roles` as "student", so `onOk` always
                // receives non-null strings.
                cb.onOk(r.optLong("uid"), r.optString("account"), r.optString("nickname"),
                        r.optString("roles", "student"));
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    // —— 提交意见（意见箱） ——
    public static void feedback(String contact, String content, String account, Cb cb) {
        // The caller's callback is handed straight to `call`, so it receives the raw reply.
        call("feedback", buildParams("contact", contact, "content", content, "account", account), cb);
    }

    // 查账号是否已存在
    public interface CheckAccountCb { void onOk(boolean exists); void onFail(String msg); }
    /**
     * Maps the reply's integer `exists` to a boolean; a missing or non-1 value means the account
     * does not exist.
     */
    public static void checkAccount(String account, final CheckAccountCb cb) {
        call("check_account", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) { cb.onOk(r.optInt("exists") == 1); }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    // 发邮箱验证码
    public static void sendCode(String email, Cb cb) {
        // Passes the raw reply through; the caller reads any extra fields itself.
        call("send_code", buildParams("email", email), cb);
    }

    /**
     * Same success handling as `register`: the token is saved first, then the user fields are
     * passed with "student" as the default role.
     */
    public static void login(String account, String pass, final UserCb cb) {
        Map<String, String> p = buildParams("account", account, "pass_hash", pass);
        // Sent with every login so the device list can show a readable name for this session.
        p.put("device_name", deviceName());
        call("login", p, new Cb() {
            public void onOk(JSONObject r) {
                saveToken(r);
                cb.onOk(r.optLong("uid"), r.optString("account"), r.optString("nickname"),
                        r.optString("roles", "student"));
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    // 登录/注册成功后保存 token（存本地，后续每次请求用）
    private static void saveToken(JSONObject r) {
        // A reply without `token` stores an empty string. `call` then sends no token on later
        // requests, because it skips empty values.
        Context c = appContext;
        if (c != null) Pref.setToken(c, r.optString("token"));
    }

    // —— 已登录设备（设备管理） ——
    public static class DeviceInfo {
        /**
         * Filled from one entry of the `my_devices` list. `current` is true only when `is_current`
         * is exactly 1.
         */
        public long id; public String deviceName = ""; public long loginTime, lastActive; public boolean current;
    }
    public interface DevicesCb { void onOk(List<DeviceInfo> list, int max); void onFail(String msg); }
    /**
     * Parses the `list` array into `DeviceInfo` objects. A missing `list`, or an entry without
     * `id`, fails the whole parse, and the caller gets a single "解析失败" instead of a partial list.
     */
    public static void myDevices(String account, final DevicesCb cb) {
        call("my_devices", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<DeviceInfo> list = new ArrayList<>();
                    JSONArray arr = r.getJSONArray("list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        DeviceInfo d = new DeviceInfo();
                        d.id = o.getLong("id");
                        d.deviceName = o.optString("device_name");
                        d.loginTime = o.optLong("login_time");
                        d.lastActive = o.optLong("last_active");
                        d.current = o.optInt("is_current") == 1;
                        list.add(d);
                    }
                    // The device limit defaults to 3 when the reply has no `max_devices`.
                    cb.onOk(list, r.optInt("max_devices", 3));
                } catch (Exception e) { cb.onFail("解析失败"); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    /**
     * `deviceRow` is the `id` from a `DeviceInfo` entry, sent as text under `device_row`.
     */
    public static void kickDevice(String account, long deviceRow, final Cb cb) {
        call("kick_device", buildParams("account", account, "device_row", String.valueOf(deviceRow)), cb);
    }
    public static void logoutSelf(String account) {
        // Fire-and-forget: both outcomes are ignored, and the caller cannot tell whether the
        // server logged the device out.
        call("logout_self", buildParams("account", account), new Cb() { public void onOk(JSONObject r){} public void onFail(String m){} });
    }

    /** 站点信息（ICP 备案号、公安备案号、推送 appid） */
    public static void siteInfo(final SiteInfoCb cb) {
        // Takes no arguments; `call` still adds `act`, plus `device_id` and the token when
        // available.
        call("site_info", new HashMap<String, String>(), new Cb() {
            // Missing fields come through as empty strings, never null.
            public void onOk(JSONObject r) { cb.onOk(r.optString("icp_no"), r.optString("police_no"), r.optString("hms_app_id")); }
            public void onFail(String m) { cb.onFail(m); }
        });
    }
    public interface SiteInfoCb { void onOk(String icp, String police, String hmsAppId); void onFail(String msg); }

    /** 上报推送 token，成功/失败都静默 */
    public static void reportPushToken(String account, String deviceId, String channel, String token) {
        // The deviceId passed here is replaced by call() whenever appContext is set; the push token
        // goes as push_token, since call() puts the session token under "token".
        call("report_push_token", buildParams("account", account, "device_id", deviceId, "channel", channel, "push_token", token), new Cb() {
            public void onOk(JSONObject r){} public void onFail(String m){}
        });
    }
    /** 默认渠道 hw */
    public static void reportPushToken(String account, String deviceId, String token) {
        // Same as the four-argument form with channel "hw".
        reportPushToken(account, deviceId, "hw", token);
    }

    /** 课节确认下课后回报云端，成功后在本地标记已同步 */
    public static void reportLessonStatus(Context ctx, Lesson l, int status) {
        // Lessons never stored in the cloud (`cloudId` of 0 or less) are skipped, as are null
        // lessons.
        if (l == null || l.cloudId <= 0) return;
        if (status != Lesson.DONE) return; // 只上报确认下课
        // The database handle and local id are captured now, so the async callback can mark the
        // right row after the request returns.
        Db db = Db.get(ctx);
        long lid = l.id;
        // Teachers confirm through `teacherConfirm`; everyone else reports through
        // `reportStudentLesson`. Both send `l.cloudId`, not the local id.
        if (Pref.isTeacher(ctx)) {
            teacherConfirm(Pref.account(ctx), l.cloudId, new Cb() {
                public void onOk(JSONObject r) {
                    // Marked synced only on success. On failure nothing is recorded, so the lesson
                    // stays unsynced.
                    db.markLessonSynced(lid);
                }
                public void onFail(String m) {}
            });
        } else {
            reportStudentLesson(l.cloudId, Pref.account(ctx), new Cb() {
                public void onOk(JSONObject r) {
                    db.markLessonSynced(lid);
                }
                public void onFail(String m) {}
            });
        }
    }

    // —— 消息盒子 ——
    public static class Notice {
        /**
         * One pending notice from `my_notices`. Missing string fields stay "" and missing numbers
         * stay 0.
         */
        public long id, lessonId, created; public String type="", from="", fromNick="", courseName="", student="", date="", tStart="", tEnd="";
        public int seq;
    }
    public interface NoticesCb { void onOk(List<Notice> list); void onFail(String msg); }
    /**
     * Reads the `list` array of the `my_notices` reply. Unlike `myNoticeAll`, a missing `list`
     * fails the whole call.
     */
    public static void myNotices(String account, final NoticesCb cb) {
        call("my_notices", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<Notice> list = new ArrayList<>();
                    JSONArray arr = r.getJSONArray("list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Notice n = new Notice();
                        // Only `id` is required; an entry without it throws and the whole list
                        // fails.
                        n.id = o.getLong("id"); n.lessonId = o.optLong("lesson_id"); n.type = o.optString("type");
                        n.from = o.optString("from_account"); n.fromNick = o.optString("from_nick");
                        n.courseName = o.optString("course_name"); n.student = o.optString("student");
                        n.seq = o.optInt("seq"); n.date = o.optString("date");
                        n.tStart = o.optString("t_start"); n.tEnd = o.optString("t_end");
                        n.created = o.optLong("created");
                        list.add(n);
                    }
                    cb.onOk(list);
                } catch (Exception e) { cb.onFail("解析失败"); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    public interface ConfirmNoticeCb { void onOk(long lessonId); void onFail(String msg); }
    /**
     * On success the caller gets the reply's `lesson_id`, or 0 when the server omits it.
     */
    public static void confirmNotice(long noticeId, String account, final ConfirmNoticeCb cb) {
        call("confirm_notice", buildParams("notice_id", String.valueOf(noticeId), "account", account), new Cb() {
            public void onOk(JSONObject r) { cb.onOk(r.optLong("lesson_id")); }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    /** 学生回报下课 */
    public static void reportStudentLesson(long lessonId, String account, final Cb cb) {
        // The `lessonId` here is the cloud lesson id, as `reportLessonStatus` passes `l.cloudId`.
        call("report_student_lesson", buildParams("lesson_id", String.valueOf(lessonId), "account", account), cb);
    }

    /**
     * Feedback entry with the staff reply. `isRead` is only filled by `myNoticeAll`; `myReplies`
     * leaves it false.
     */
    public static class FeedbackReply { public long id, time; public String content="", reply=""; public boolean isRead; }
    public interface RepliesCb { void onOk(List<FeedbackReply> list); void onFail(String msg); }
    /**
     * Uses the same `my_notices` action as `myNotices` but reads its optional `replies` array. A
     * missing array yields an empty list, not a failure.
     */
    public static void myReplies(String account, final RepliesCb cb) {
        call("my_notices", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<FeedbackReply> list = new ArrayList<>();
                    JSONArray arr = r.optJSONArray("replies");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        FeedbackReply fr = new FeedbackReply();
                        fr.id = o.getLong("id"); fr.content = o.optString("content"); fr.reply = o.optString("reply"); fr.time = o.optLong("reply_time");
                        list.add(fr);
                    }
                    cb.onOk(list);
                } catch (Exception e) { cb.onFail("解析失败"); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }
    /**
     * Fire-and-forget read receipt for one feedback entry, sent as `fid`.
     */
    public static void feedbackRead(long feedbackId, String account) {
        call("feedback_read", buildParams("fid", String.valueOf(feedbackId), "account", account),
            new Cb() { public void onOk(JSONObject r){} public void onFail(String m){} });
    }

    /**
     * History entry from `my_notice_all`. `confirmed` stays the raw integer, not a boolean.
     */
    public static class HistNotice { public long id, created, confirmedTime; public String type="", from="", to="", fromNick="", courseName="", date=""; public int seq, confirmed; }
    public interface NoticeAllCb { void onOk(List<HistNotice> notices, List<FeedbackReply> replies); void onFail(String msg); }
    /**
     * Both arrays are optional and become empty lists when absent. An entry without `id` in either
     * array fails the whole result.
     */
    public static void myNoticeAll(String account, final NoticeAllCb cb) {
        call("my_notice_all", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<HistNotice> notices = new ArrayList<>();
                    JSONArray arr = r.optJSONArray("list");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        HistNotice n = new HistNotice();
                        n.id = o.getLong("id"); n.type = o.optString("type"); n.from = o.optString("from_account"); n.to = o.optString("to_account");
                        n.fromNick = o.optString("from_nick"); n.courseName = o.optString("course_name"); n.seq = o.optInt("seq"); n.date = o.optString("date");
                        n.confirmed = o.optInt("confirmed"); n.created = o.optLong("created"); n.confirmedTime = o.optLong("confirmed_time");
                        notices.add(n);
                    }
                    List<FeedbackReply> replies = new ArrayList<>();
                    JSONArray rarr = r.optJSONArray("replies");
                    if (rarr != null) for (int i = 0; i < rarr.length(); i++) {
                        JSONObject o = rarr.getJSONObject(i);
                        FeedbackReply fr = new FeedbackReply();
                        fr.id = o.getLong("id"); fr.content = o.optString("content"); fr.reply = o.optString("reply"); fr.time = o.optLong("reply_time");
                        // A missing `is_read` counts as unread.
                        fr.isRead = o.optInt("is_read", 0) == 1;
                        replies.add(fr);
                    }
                    cb.onOk(notices, replies);
                } catch (Exception e) { cb.onFail("解析失败"); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    // —— 课程 ——
    public static class CloudCourse {
        /**
         * Course owned by the account, filled from the `own` array of `my_all`.
         */
        public long id; public String code="", name="", tStart="", tEnd="";
        public int total;
        public List<CloudLesson> lessons = new ArrayList<>();
    }
    public static class CloudLesson {
        /**
         * Shared by owned, joined and teacher course lists. For owned courses `tStatus` comes from
         * `status`; the other lists read `t_status`.
         */
        public long id; public int seq; public String date="", remark="", tStart="", tEnd="";
        public int tStatus;
        /**
         * Only set for joined courses, from `confirmed` == 1; owned lessons leave it false.
         */
        public boolean confirmed;
    }

    /** 我创建的课 + 已加入的课 + 云端全部课 id。cb.onOk(own, joined, allIds) */
    public interface AllCb { void onOk(List<CloudCourse> own, List<JoinedCourse> joined, long[] allIds); void onFail(String msg); }
    /**
     * A null role is sent as an empty string, since `buildParams` values go straight into the
     * form.
     */
    public static void myAll(String account, String role, final AllCb cb) {
        call("my_all", buildParams("account", account, "role", role == null ? "" : role), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<CloudCourse> own = new ArrayList<>();
                    // `own` and `joined` are required, and each course must have `id`, `name` and
                    // a `lessons` array. Any lesson must have `id` and `seq`, or the whole reply
                    // is rejected.
                    JSONArray o1 = r.getJSONArray("own");
                    for (int i = 0; i < o1.length(); i++) {
                        JSONObject o = o1.getJSONObject(i);
                        CloudCourse c = new CloudCourse();
                        c.id = o.getLong("id"); c.code = o.optString("code");
                        c.name = o.getString("name"); c.total = o.optInt("total"); c.tStart = o.optString("t_start"); c.tEnd = o.optString("t_end");
                        JSONArray ls = o.getJSONArray("lessons");
                        for (int j = 0; j < ls.length(); j++) {
                            JSONObject lo = ls.getJSONObject(j);
                            CloudLesson l = new CloudLesson();
                            // Owned lessons read `status`, while joined lessons below read
                            // `t_status` plus `confirmed`.
                            l.id = lo.getLong("id"); l.seq = lo.getInt("seq"); l.date = lo.optString("date"); l.remark = lo.optString("remark"); l.tStatus = lo.optInt("status"); l.tStart = lo.optString("t_start"); l.tEnd = lo.optString("t_end");
                            c.lessons.add(l);
                        }
                        own.add(c);
                    }
                    List<JoinedCourse> joined = new ArrayList<>();
                    JSONArray j1 = r.getJSONArray("joined");
                    for (int i = 0; i < j1.length(); i++) {
                        JSONObject o = j1.getJSONObject(i);
                        JoinedCourse jc = new JoinedCourse();
                        jc.id = o.getLong("id"); jc.code = o.optString("code"); jc.name = o.getString("name");
                        jc.teacherName = o.optString("teacher_name"); jc.total = o.optInt("total"); jc.tStart = o.optString("t_start"); jc.tEnd = o.optString("t_end");
                        JSONArray ls = o.getJSONArray("lessons");
                        for (int j2 = 0; j2 < ls.length(); j2++) {
                            JSONObject lo = ls.getJSONObject(j2);
                            CloudLesson l = new CloudLesson();
                            l.id = lo.getLong("id"); l.seq = lo.getInt("seq"); l.date = lo.optString("date"); l.remark = lo.optString("remark"); l.tStatus = lo.optInt("t_status"); l.confirmed = lo.optInt("confirmed") == 1; l.tStart = lo.optString("t_start"); l.tEnd = lo.optString("t_end");
                            jc.lessons.add(l);
                        }
                        joined.add(jc);
                    }
                    // Defaults to an empty array, so `onOk` never gets null. A non-numeric element
                    // reads as 0 through `optLong`.
                    long[] allIds = new long[0];
                    JSONArray ai = r.optJSONArray("all_ids");
                    if (ai != null) { allIds = new long[ai.length()]; for (int i = 0; i < ai.length(); i++) allIds[i] = ai.optLong(i); }
                    cb.onOk(own, joined, allIds);
                } catch (Exception e) { cb.onFail("解析失败: " + e); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    /** 把课程及其全部课节推送到云端 */
    public static void putCourse(String account, long cloudId, Course c, List<Lesson> lessons, String role, final Cb cb) {
        // The lessons are packed first, and the whole array goes out as one JSON string in the
        // `lessons` form field.
        try {
            JSONArray arr = new JSONArray();
            for (Lesson l : lessons) {
                JSONObject o = new JSONObject();
                o.put("seq", l.seq); o.put("date", l.date); o.put("remark", l.remark);
                // `status` is included here but left out by `packLessons`, so a course sent this
                // way also carries each lesson's state.
                o.put("t_start", l.tStart); o.put("t_end", l.tEnd); o.put("status", l.status);
                arr.put(o);
            }
            call("put_course", buildParams(
                "account", account, "cloud_id", String.valueOf(cloudId),
                "name", c.name, "total", String.valueOf(c.total),
                "t_start", c.tStart, "t_end", c.tEnd, "student", c.student, "role", role == null ? "" : role,
                "lessons", arr.toString()), cb);
        } catch (Exception e) { cb.onFail("打包排课失败"); }
    }

    // —— 老师端建课（课节列表为 JSON 串）——
    public static void createCourse(String teacherAccount, String teacherName, String name, int total, String tStart, String tEnd,
                                       String lessons, String date, Cb cb) {
        // `lessons` must already be a JSON string, such as the output of `packLessons`; it is
        // forwarded without checks.
        call("create_course", buildParams("teacher_account", teacherAccount, "teacher_name", teacherName, "name", name,
                "total", String.valueOf(total), "t_start", tStart, "t_end", tEnd,
                "lessons", lessons, "date", date), cb);
    }

    // 老师端：我教的课（课程+课节）
    public static class TeacherCourse {
        /**
         * Teacher view of a course. `members` and `done` are counts from the server and default to
         * 0.
         */
        public long id; public String code="", name="", tStart="", tEnd=""; public int total,members,done;
        public List<CloudLesson> lessons = new ArrayList<>();
    }
    public interface TeacherCoursesCb { void onOk(List<TeacherCourse> list); void onFail(String msg); }
    /**
     * Here `code` is required through `getString`, unlike `myAll`, where a missing code reads as
     * "".
     */
    public static void myCourses(String teacherAccount, final TeacherCoursesCb cb) {
        call("my_courses", buildParams("teacher_account", teacherAccount), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<TeacherCourse> list = new ArrayList<>();
                    JSONArray arr = r.getJSONArray("list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        TeacherCourse c = new TeacherCourse();
                        c.id = o.getLong("id"); c.code = o.getString("code"); c.name = o.getString("name");
                        c.total = o.optInt("total"); c.members = o.optInt("members"); c.done = o.optInt("done");
                        c.tStart = o.optString("t_start"); c.tEnd = o.optString("t_end");
                        JSONArray la = o.getJSONArray("lessons");
                        for (int j = 0; j < la.length(); j++) {
                            JSONObject lo = la.getJSONObject(j);
                            CloudLesson l = new CloudLesson();
                            l.id = lo.getLong("id"); l.seq = lo.getInt("seq"); l.date = lo.optString("date"); l.remark = lo.optString("remark");
                            l.tStatus = lo.optInt("t_status"); l.tStart = lo.optString("t_start"); l.tEnd = lo.optString("t_end");
                            c.lessons.add(l);
                        }
                        list.add(c);
                    }
                    cb.onOk(list);
                } catch (Exception e) { cb.onFail("解析失败"); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }

    // 老师端：某课程的成员
    public static void courseMembers(long courseId, final Cb cb) {
        // The raw reply goes to the caller, who parses the member list.
        call("course_members", buildParams("course_id", String.valueOf(courseId)), cb);
    }

    /** 老师批量建课 */
    public interface BatchCb { void onOk(List<JSONObject> courses, int total); void onFail(String msg); }
    /**
     * `slots` is sent as an opaque string. The reply's `courses` entries are handed over as raw
     * JSON objects, with `count` defaulting to 0.
     */
    public static void batchCreate(String teacherAccount, String teacherName, String name, String date, String slots, final BatchCb cb) {
        call("batch_create", buildParams("teacher_account", teacherAccount, "teacher_name", teacherName, "name", name, "date", date, "slots", slots),
            new Cb() { public void onOk(JSONObject r) {
                try { JSONArray arr = r.getJSONArray("courses"); List<JSONObject> list = new ArrayList<>();
                      for (int i=0;i<arr.length();i++) list.add(arr.getJSONObject(i));
                      cb.onOk(list, r.optInt("count")); }
                catch (Exception e) { cb.onFail("解析失败"); } } public void onFail(String m){ cb.onFail(m); } });
    }

    /** 老师批量建多门课程 */
    public interface BatchCoursesCb { void onOk(List<JSONObject> courses, int total); void onFail(String msg); }
    /**
     * Same reply handling as `batchCreate`, but takes a prebuilt `courses` string instead of a
     * name, date and slots.
     */
    public static void batchCourses(String teacherAccount, String teacherName, String coursesStr, final BatchCoursesCb cb) {
        call("batch_courses", buildParams("teacher_account", teacherAccount, "teacher_name", teacherName, "courses", coursesStr),
            new Cb() { public void onOk(JSONObject r) {
                try { JSONArray arr = r.getJSONArray("courses"); List<JSONObject> list = new ArrayList<>();
                      for (int i=0;i<arr.length();i++) list.add(arr.getJSONObject(i));
                      cb.onOk(list, r.optInt("count")); }
                catch (Exception e) { cb.onFail("解析失败"); } } public void onFail(String m){ cb.onFail(m); } });
    }

    /** 把课节列表打包成 JSON 串，失败时返回 "[]" */
    public static String packLessons(List<Lesson> lessons) {
        // Serializes `seq`, `date`, `remark`, `t_start` and `t_end` for each lesson, but not its
        // status. An empty list gives "[]", which is also what any JSON exception returns.
        try {
            JSONArray arr = new JSONArray();
            for (Lesson l : lessons) {
                JSONObject o = new JSONObject();
                o.put("seq", l.seq); o.put("date", l.date); o.put("remark", l.remark);
                o.put("t_start", l.tStart); o.put("t_end", l.tEnd);
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) { return "[]"; }
    }

    /**
     * Variant with no callback; the result is discarded.
     */
    public static void teacherConfirm(String teacherAccount, long lessonId) { teacherConfirm(teacherAccount, lessonId, null); }
    /** 老师确认课节；lessonId<=0 时直接回调成功 */
    public static void teacherConfirm(String teacherAccount, long lessonId, final Cb cb) {
        // A non-positive id returns at once with `onOk(null)` on the calling thread, so an `onOk`
        // must handle a null reply.
        if (lessonId <= 0) { if (cb != null) cb.onOk(null); return; }
        call("teacher_confirm", buildParams("teacher_account", teacherAccount, "lesson_id", String.valueOf(lessonId)), new Cb() {
            // Null checks let the no-callback overload share this path.
            public void onOk(JSONObject r) { if (cb != null) cb.onOk(r); }
            public void onFail(String msg) { if (cb != null) cb.onFail(msg); }
        });
    }

    // —— 加入课程 ——
    public static void joinCourse(String code, String account, String name, Cb cb) {
        // `code` is the course code shown on owned and teacher courses; `name` is sent as the
        // joining student's name.
        call("join_course", buildParams("code", code, "account", account, "name", name), cb);
    }

    // —— 学生确认课节 ——
    public static void studentConfirm(long lessonId, String account, Cb cb) {
        // Confirms one lesson from the student side; the raw reply goes to `cb`.
        call("student_confirm", buildParams("lesson_id", String.valueOf(lessonId), "account", account), cb);
    }

    // —— 我加入的课 ——
    public static class JoinedCourse {
        /**
         * Course the account has joined. Its lessons carry `tStatus` and `confirmed` from the
         * server.
         */
        public long id; public String code="", name="", teacherName="", tStart="", tEnd="";
        public int total;
        public List<CloudLesson> lessons = new ArrayList<>();
    }
    public interface JoinedCoursesCb { void onOk(List<JoinedCourse> list); void onFail(String msg); }
    /**
     * Requires `list`, and each course needs `id`, `code`, `name` and `lessons`; any missing field
     * fails the whole reply with the exception text appended.
     */
    public static void myJoined(String account, final JoinedCoursesCb cb) {
        call("my_joined", buildParams("account", account), new Cb() {
            public void onOk(JSONObject r) {
                try {
                    List<JoinedCourse> list = new ArrayList<>();
                    JSONArray arr = r.getJSONArray("list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        JoinedCourse c = new JoinedCourse();
                        c.id = o.getLong("id"); c.code = o.getString("code");
                        c.name = o.getString("name"); c.teacherName = o.optString("teacher_name");
                        c.total = o.optInt("total");
                        c.tStart = o.optString("t_start"); c.tEnd = o.optString("t_end");
                        JSONArray ls = o.getJSONArray("lessons");
                        for (int j = 0; j < ls.length(); j++) {
                            JSONObject lo = ls.getJSONObject(j);
                            CloudLesson l = new CloudLesson();
                            l.id = lo.getLong("id"); l.seq = lo.getInt("seq");
                            l.date = lo.optString("date"); l.remark = lo.optString("remark");
                            l.tStatus = lo.optInt("t_status"); l.confirmed = lo.optInt("confirmed") == 1;
                            l.tStart = lo.optString("t_start"); l.tEnd = lo.optString("t_end");
                            c.lessons.add(l);
                        }
                        list.add(c);
                    }
                    cb.onOk(list);
                } catch (Exception e) { cb.onFail("解析失败: " + e); }
            }
            public void onFail(String m) { cb.onFail(m); }
        });
    }
}
