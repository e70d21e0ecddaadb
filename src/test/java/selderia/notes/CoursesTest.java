package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest extends AppTest {

    MainActivity main(String role, int tab) {
        Pref.setRole(app, role);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
    }

    View tab(MainActivity a, String tag) { return a.getSupportFragmentManager().findFragmentByTag(tag).getView(); }

    long course(String name, int total, String weekdays) {
        Course c = new Course();
        c.name = name; c.total = total; c.weekdays = weekdays;
        long id = Db.get(app).courseSave(c);
        Set<Integer> ws = c.weekdaySet();
        Db.get(app).addLessons(id, 1, Calendar.getInstance(), ws, total);
        return id;
    }

    /** A teacher's cloud course made as BatchCourseDialog makes it; answers its code. */
    static JSONObject cloudCourse(String teacher, String name) throws Exception {
        return serverPost("act", "create_course", "teacher_account", teacher, "teacher_name", "王老师", "name", name,
                "total", "2", "t_start", "13:00", "t_end", "15:00",
                "lessons", "[{\"seq\":1,\"date\":\"" + DateUtil.today() + "\"},{\"seq\":2,\"date\":\"2099-01-03\"}]");
    }

    static void resync(Context c) throws Exception {
        java.lang.reflect.Field f = SyncManager.class.getDeclaredField("lastRun");
        f.setAccessible(true);
        f.set(null, 0L);
        SyncManager.syncAll(c);
    }

    @Test public void coursesTabArchivesDeletesAndOpensDetail() {
        long keep = course("钢琴", 4, "2"), gone = course("围棋", 2, "3");
        MainActivity a = main("student", 2);
        RecyclerView rv = list(tab(a, "courses"), R.id.rv_courses);
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performLongClick();     // 围棋 (newest first)
        pick(2);                                  // 删除
        assertEquals(gone, Db.get(app).coursesTrash().get(0).id);
        rv = list(tab(a, "courses"), R.id.rv_courses);
        rv.getChildAt(0).performLongClick();     // 钢琴
        pick(1);                                  // 归档
        assertTrue(Db.get(app).course(keep).archived);
        rv = list(tab(a, "courses"), R.id.rv_courses);
        assertEquals("已归档", text(rv.getChildAt(0), R.id.tv_status));
        rv.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(keep, open.getLongExtra("id", 0));
    }

    @Test public void teacherSeesCodeAndMembers() throws Exception {
        login("tea1", "secret1", "teacher");
        String code = cloudCourse("tea1", "数学").getString("code");
        serverPost("act", "join_course", "code", code, "account", "stu9", "name", "小明");
        Pref.setRole(app, "teacher");
        SyncManager.syncAll(app);   // brings the cloud course in, as at start-up
        waitFor("restored", () -> Db.get(app).courses().size() == 1);
        MainActivity a = main("teacher", 2);
        waitFor("code", () -> text(list(tab(a, "courses"), R.id.rv_courses).getChildAt(0), R.id.tv_time).startsWith("课码 " + code));
        TextView line = list(tab(a, "courses"), R.id.rv_courses).getChildAt(0).findViewById(R.id.tv_time);
        assertTrue(line.getText().toString().contains("学员 1 人"));
        line.performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("members", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("小明（stu9）\n", msg.getText().toString());
    }

    @Test public void studentJoinsByCodeAndConfirmsTheTeachersNotice() throws Exception {
        login("tea2", "secret1", "teacher");
        JSONObject cc = cloudCourse("tea2", "英语");
        login("stu2", "secret1", "student");
        MainActivity a = main("student", 2);
        View v = tab(a, "courses");
        v.findViewById(R.id.ll_cloud).performClick();
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.widget.FrameLayout) join.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("WRONG1");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("refused", () -> "课码不存在，请核对后再输入".equals(ShadowToast.getTextOfLatestToast()));
        v.findViewById(R.id.ll_cloud).performClick();
        join = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.widget.FrameLayout) join.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(cc.getString("code"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("joined", () -> list(v, R.id.rv_courses).getAdapter().getItemCount() == 1);
        View row = list(v, R.id.rv_courses).getChildAt(0);
        assertEquals("英语（王老师）", text(row, R.id.tv_name));
        assertEquals("老师的课", text(row, R.id.tv_source));
        assertTrue(text(row, R.id.tv_stat).endsWith("老师已授 0/2 · 已确认 0"));

        long lessonId = serverPost("act", "my_joined", "account", "stu2").getJSONArray("list").getJSONObject(0)
                .getJSONArray("lessons").getJSONObject(0).getLong("id");
        serverPost("act", "teacher_confirm", "teacher_account", "tea2", "lesson_id", String.valueOf(lessonId));
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_courses);
        LinearLayout notices = v.findViewById(R.id.ll_notices);
        waitFor("notice", () -> notices.getChildCount() == 1);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals(1, nav.getBadge(R.id.nav_courses).getNumber());
        notices.getChildAt(0).performClick();
        waitFor("confirmed", () -> Db.get(app).lessonByCloudId(lessonId).status == Lesson.DONE);
        waitFor("badge gone", () -> nav.getBadge(R.id.nav_courses) == null);
        waitFor("teacher progress", () -> text(list(v, R.id.rv_courses).getChildAt(0), R.id.tv_stat).endsWith("老师已授 1/2 · 已确认 1"));
    }
}
