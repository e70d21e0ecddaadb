/*
 * Robolectric tests for MainActivity: the role question on first start, launch extras, the three
 * ways of switching role, keeping the tab when the activity is rebuilt, the reminder alarm, the
 * push token path and the R-to-resource-name mapping. Each test sets Pref state or server data
 * first, then builds the activity through start, and reads toolbar, bottom navigation and
 * system-service shadows. Later steps in a test depend on the Pref values that earlier steps left
 * behind.
 */
package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.hms.push.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * setClass changes and returns the same intent, so callers pass a fresh Intent that carries
     * only extras. setup runs create, start and resume, so the role dialog or the tabs exist when
     * this returns.
     */
    ActivityController<MainActivity> start(Intent extras) {
        return Robolectric.buildActivity(MainActivity.class, extras.setClass(app, MainActivity.class)).setup();
    }

    /**
     * Fires the toolbar's role item. Idling the main looper then runs posted work, such as a shown
     * dialog or a recreate, before the caller asserts.
     */
    static void switchRole(MainActivity a) {
        MaterialToolbar tb = a.findViewById(R.id.toolbar);
        tb.getMenu().performIdentifierAction(R.id.menu_role, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * With no stored role the activity asks for one. The positive button picks teacher, which
     * selects the courses tab and gives the ledger tab its teacher wording.
     */
    @Test public void firstStartAsksRoleThenShowsTheRolesTabs() {
        MainActivity a = start(new Intent()).get();
        press(DialogInterface.BUTTON_POSITIVE);   // 老师版
        assertTrue(Pref.isTeacher(a));
        MaterialToolbar tb = a.findViewById(R.id.toolbar);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals("老师端", tb.getSubtitle().toString());
        assertEquals(R.id.nav_courses, nav.getSelectedItemId());
        assertEquals("学员课程", tb.getTitle().toString());
        assertEquals("记账（学费收入）", nav.getMenu().findItem(R.id.nav_ledger).getTitle().toString());
    }

    @Test public void extrasSetRoleAndTab() {
        // Extras override the stored choice: teacher=false stores "student", and tab index 3 lands
        // on the consume tab.
        MainActivity a = start(new Intent().putExtra("teacher", false).putExtra("tab", 3)).get();
        assertEquals("student", Pref.role(app));
        assertEquals(R.id.nav_consume, ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertEquals("家长端", ((MaterialToolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test public void switchRoleTakesItsThreeBranches() {
        Pref.setRole(app, "student");
        MainActivity a = start(new Intent()).get();
        switchRole(a);                            // not logged in: free choice
        pick(0);
        assertEquals("teacher", Pref.role(app));

        // A stored session counts as logged in. Because the account's roles include the other
        // role, the switch happens at once with a toast and no dialog.
        Pref.setSession(app, 3, "both", "");
        Pref.setRoles(app, "student,teacher");
        MainActivity b = start(new Intent()).get();
        switchRole(b);                            // the account has the other role
        assertEquals("student", Pref.role(app));
        assertEquals("已切换为家长版", ShadowToast.getTextOfLatestToast());

        // Now the account holds only student, so the role stays and LoginActivity is asked for a
        // teacher login through request_role.
        Pref.setRoles(app, "student");
        MainActivity c = start(new Intent()).get();
        switchRole(c);                            // it lacks it: log in with one that has it
        assertEquals("student", Pref.role(app));
        Intent login = shadowOf(c).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("teacher", login.getStringExtra("request_role"));
    }

    /**
     * Picking teacher recreates the activity through the same controller. The marked tab must
     * survive, with its fragment found by tag and shown while courses stays hidden.
     */
    @Test public void roleSwitchRebuildKeepsTheMarkedTab() {
        Pref.setRole(app, "student");
        ActivityController<MainActivity> c = start(new Intent());
        BottomNavigationView nav = c.get().findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_notes);
        switchRole(c.get());
        pick(0);                                  // 老师版: the activity rebuilds
        MainActivity a = c.get();
        nav = a.findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_notes, nav.getSelectedItemId());
        assertEquals("便签", ((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("notes").isVisible());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("courses").isHidden());
        // the rebuilt screen holds the one network callback; closing it drops that too
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback after the rebuild shows that the first instance unregistered its
        // own. After destroy the count drops to zero.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        c.destroy();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }

    /**
     * End to end against the server: a teacher course, a student who joins it, two lesson
     * confirmations and two feedback entries answered from the server console. One alarm-driven
     * poll must then post both notifications and schedule again.
     */
    @Test public void reminderAlarmChecksNoticesAndRepliesThenSchedulesAgain() throws Exception {
        login("tea7", "secret1", "teacher");
        String code = CoursesTest.cloudCourse("tea7", "化学").getString("code");
        login("stu7", "secret1", "student");
        serverPost("act", "join_course", "code", code, "account", "stu7", "name", "小刚");
        org.json.JSONArray lessons = serverPost("act", "my_joined", "account", "stu7").getJSONArray("list").getJSONObject(0)
                .getJSONArray("lessons");
        for (int i = 0; i < 2; i++)               // two notices, then two replies: the newest is named
            serverPost("act", "teacher_confirm", "teacher_account", "tea7", "lesson_id", lessons.getJSONObject(i).getString("id"));
        for (String reply : new String[]{"不客气", "书店二楼"}) {
            long fid = serverPost("act", "feedback", "account", "stu7", "content", "谢谢", "contact", "x@y.cn").getLong("id");
            console("reply " + fid + " " + reply);
            // Blocks until the server reports the reply, so both answers exist before the poll
            // runs.
            waitFor("reply", () -> serverOut.toString().contains("feedback " + fid + " answered"));
        }

        NotificationHelper.scheduleNext(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = shadowOf(am).getNextScheduledAlarm().operation;
        assertEquals(NoticePollReceiver.class.getName(), shadowOf(pi).getSavedIntent().getComponent().getClassName());
        am.cancel(pi);
        pi.send();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The poll finishes asynchronously. Id 1001 carries pending confirmations and 1002 carries
        // admin replies.
        waitFor("notices", () -> shadowOf(nm).getNotification(1001) != null && shadowOf(nm).getNotification(1002) != null);
        // Count 2 with the newest lesson named: the second confirmed lesson, not the first.
        assertEquals("共 2 条待确认，最新：老师已授 化学 第2节",
                shadowOf(shadowOf(nm).getNotification(1001)).getContentText().toString());
        assertEquals("管理员回复：书店二楼", shadowOf(shadowOf(nm).getNotification(1002)).getContentText().toString());
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test public void pushTokenIsFetchedReportedRenewedAndMessagesNotify() {
        login("push1", "secret1", "student");
        // Starting the activity is what triggers registration. The expected token starts with the
        // app id that the server's site info supplies, here "app-42".
        start(new Intent());                      // site_info brings the push app id, then registration
        waitFor("token report", () -> serverOut.toString().matches("(?s).*\\[push\\] push1 hw app-42:\\S+.*"));
        assertTrue(Pref.hwToken(app).startsWith("app-42:"));

        PushService s = Robolectric.buildService(PushService.class).create().get();
        // The service reports a renewed token for the logged-in account. A data message's title
        // becomes notification 1003.
        s.onNewToken("renewed-token");
        waitFor("renewed", () -> serverOut.toString().contains("[push] push1 hw renewed-token"));
        s.onMessageReceived(new RemoteMessage(Map.of("title", "明天有课", "body", "数学 13:00")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("明天有课", shadowOf(shadowOf(nm).getNotification(1003)).getContentTitle().toString());
    }

    @Test public void everyRFieldNamesItsResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only int fields are checked, so arrays such as styleable ones are skipped.
                if (f.getType() != int.class) continue;
                // Style fields use '_' where the resource name has '.', so a field a_b must
                // resolve to "style/a.b".
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                assertEquals("selderia.notes:" + type.getSimpleName() + "/" + name,
                        app.getResources().getResourceName(f.getInt(null)));
            }
        }
    }
}
