/*
 * Robolectric tests of the account features against the local stub server: the Mine tab, the
 * notice center, the device list and remote logout. Each test logs in through the app's own client
 * and drives screens and dialogs. serverPost and the server console stand in for other devices,
 * teachers or the operator, and waitFor runs the main looper until the asynchronous callbacks
 * arrive.
 */
package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest extends AppTest {

    /**
     * The role is set before the activity is built, and the "tab" extra chooses which tab opens
     * first.
     */
    MainActivity main(int tab) {
        Pref.setRole(app, "student");
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
    }

    /**
     * Logs in as another device directly on the server with the password the tests use. It returns
     * the token when ok is 1, and otherwise the server's message, so a test can assert the refusal
     * text.
     */
    static String otherDevice(String account, String device) throws Exception {
        JSONObject r = serverPost("act", "login", "account", account, "pass_hash", User.sha256("secret1"),
                "device_id", device, "device_name", "Phone " + device);
        return r.optInt("ok") == 1 ? r.getString("token") : r.getString("msg");
    }

    @Test public void mineTabShowsSessionServerSiteInfoAndSendsFeedback() throws Exception {
        login("mine1", "secret1", "student");
        MainActivity a = main(4);
        View v = a.findViewById(R.id.container);
        // The site info loads asynchronously, and its expected value is the --icp value the stub
        // server was started with.
        waitFor("site info", () -> text(v, R.id.tv_icp).equals("ICP-TEST-1"));
        assertEquals("昵称mine1", text(v, R.id.tv_nick));
        assertEquals("账号: mine1", text(v, R.id.tv_account));
        assertEquals("当前: http://127.0.0.1:" + port + "/api.php", text(v, R.id.tv_server));

        v.findViewById(R.id.row_contact).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d.findViewById(R.id.tv_contact_info), R.id.tv_contact_info).contains(Config.COMPANY + "\n微信：" + Config.WECHAT));
        ((TextView) d.findViewById(R.id.et_feedback_contact)).setText("13800000000");
        ((TextView) d.findViewById(R.id.et_feedback_content)).setText("希望加上课表导出");
        press(DialogInterface.BUTTON_POSITIVE);
        // The server logs feedback as account, contact in brackets, then the text; that log line
        // is the proof it arrived.
        waitFor("feedback", () -> serverOut.toString().contains("mine1 (13800000000): 希望加上课表导出"));

        console("reply 1 已排期");
        waitFor("reply", () -> serverOut.toString().contains("feedback 1 answered"));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_mine);
        // Selecting the Mine tab again makes it reload, and the operator reply then shows as one
        // unread item.
        waitFor("unread", () -> text(v, R.id.tv_notice_count).equals("1 条未读"));

        v.findViewById(R.id.btn_logout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Pref.loggedIn(app));
        assertEquals("未登录", text(v, R.id.tv_nick));
        // Logout must free this device's slot on the server, which is checked by polling
        // my_devices until the list is empty.
        waitFor("slot freed", () -> {
            try { return serverPost("act", "my_devices", "account", "mine1").getJSONArray("list").length() == 0; }
            catch (Exception e) { return false; }
        });
    }

    @Test public void noticeCenterListsRepliesAndMarksThemRead() throws Exception {
        login("nc1", "secret1", "student");
        Cloud.feedback("nc1@mail.test", "能否导出", "nc1", new Cloud.Cb() {
            public void onOk(JSONObject r) {} public void onFail(String m) {} });
        waitFor("feedback", () -> serverOut.toString().contains("nc1 (nc1@mail.test)"));
        // Picks this account's feedback id out of the server log, so the reply targets the right
        // item.
        String fid = serverOut.toString().replaceAll("(?s).*\\[feedback (\\d+)\\] nc1 .*", "$1");
        console("reply " + fid + " 下个版本支持");
        waitFor("reply", () -> serverOut.toString().contains("feedback " + fid + " answered"));

        // Sets up a teacher and a course, joins nc1 to it, and has the teacher confirm the first
        // lesson, which creates a teacher notice for nc1.
        serverPost("act", "register", "account", "nc-teacher", "pass_hash", "x", "nickname", "陈老师");
        String code = CoursesTest.cloudCourse("nc-teacher", "美术").getString("code");
        serverPost("act", "join_course", "code", code, "account", "nc1", "name", "小兰");
        long lesson = serverPost("act", "my_joined", "account", "nc1").getJSONArray("list").getJSONObject(0)
                .getJSONArray("lessons").getJSONObject(0).getLong("id");
        serverPost("act", "teacher_confirm", "teacher_account", "nc-teacher", "lesson_id", String.valueOf(lesson));

        NoticeCenterActivity a = Robolectric.buildActivity(NoticeCenterActivity.class).setup().get();
        android.widget.LinearLayout box = a.findViewById(R.id.list_box);
        // Two rows are expected: the feedback reply first, then the lesson notice.
        waitFor("rows", () -> box.getChildCount() == 2);
        assertEquals("留言回复", text(box.getChildAt(0), R.id.tv_badge));
        assertEquals("下个版本支持", text(box.getChildAt(0), R.id.tv_body));
        assertEquals("老师已授", text(box.getChildAt(1), R.id.tv_badge));
        assertEquals("美术 第1节 " + DateUtil.today(), text(box.getChildAt(1), R.id.tv_title));
        assertEquals("待确认（去课后班页处理）", text(box.getChildAt(1), R.id.tv_body));
        // Tapping the reply marks it read, which is checked by the server's replies list becoming
        // empty.
        box.getChildAt(0).performClick();
        waitFor("read", () -> {
            try { return serverPost("act", "my_notices", "account", "nc1").getJSONArray("replies").length() == 0; }
            catch (Exception e) { return false; }
        });
    }

    @Test public void devicesListKickAndFourthDeviceRefused() throws Exception {
        login("dev1", "secret1", "student");
        otherDevice("dev1", "tablet");
        otherDevice("dev1", "laptop");
        // This device plus tablet and laptop fill three slots, so the fourth login is refused with
        // this message.
        assertEquals("该账号已在 3 台设备登录，请先在其他设备退出", otherDevice("dev1", "fourth"));

        DeviceActivity a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv);
        waitFor("devices", () -> rv.getAdapter().getItemCount() == 3);
        list(rv, R.id.rv);
        View first = rv.getChildAt(0);
        // The first row is the current device: it shows the current label and hides its kick
        // button.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_current).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.btn_kick).getVisibility());
        rv.getChildAt(1).findViewById(R.id.btn_kick).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("kicked", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("该设备已退出登录", ShadowToast.getTextOfLatestToast());
    }

    @Test public void kickedDeviceIsLoggedOutOnItsNextRequest() throws Exception {
        login("kick1", "secret1", "student");
        MainActivity a = main(0);
        String other = otherDevice("kick1", "tablet");
        // Takes the id of the first listed device as this device's row.
        long mine = serverPost("act", "my_devices", "account", "kick1", "token", Pref.token(app))
                .getJSONArray("list").getJSONObject(0).getLong("id");
        // The kick is sent with the other device's token, so this device finds out only on its
        // next request.
        serverPost("act", "kick_device", "account", "kick1", "device_row", String.valueOf(mine), "token", other);
        NotificationHelper.checkAndNotify(a);
        waitFor("logged out", () -> !Pref.loggedIn(app));
        waitFor("login screen", () -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }
}
