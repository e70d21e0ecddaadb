/*
 * Exercises the courses feature under Robolectric: the courses tab, the course editor, the course
 * detail screen, the today tab, and the syncing of courses and lessons with the test server. Each
 * test seeds state through the local Db or by posting actions straight to the server with
 * serverPost. It then drives the real activities and checks views, toasts, dialogs, the clipboard
 * and the Db. Role and session are kept in Pref, so every helper that builds a screen sets the
 * role first. Server-facing steps finish in the background, so their results are awaited with
 * waitFor rather than asserted at once.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;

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

    /**
     * Sets the role in Pref before the activity is built and set up, so the screens it creates see
     * that role. The tab extra picks the starting tab; these tests pass 2 for courses and 3 for
     * today.
     */
    MainActivity main(String role, int tab) {
        Pref.setRole(app, role);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
    }

    /**
     * Finds the fragment by its tag and returns its root view; a tag with no added fragment ends
     * in a NullPointerException.
     */
    View tab(MainActivity a, String tag) { return a.getSupportFragmentManager().findFragmentByTag(tag).getView(); }

    /**
     * Saves a local course and then gives it total lessons on its weekdays, counting from the
     * current date. weekdays is a comma-separated string such as "1,3", which weekdaySet turns
     * into a set. The local row id is returned; for example, course("钢琴", 4, "2") yields a course
     * with four lessons.
     */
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
        // Creates a two-lesson course for the teacher directly on the server. Lesson 1 falls
        // today, so it counts as due, and lesson 2 falls on a far-off date. The reply carries the
        // "code" that students join with.
        return serverPost("act", "create_course", "teacher_account", teacher, "teacher_name", "王老师", "name", name,
                "total", "2", "t_start", "13:00", "t_end", "15:00",
                "lessons", "[{\"seq\":1,\"date\":\"" + DateUtil.today() + "\"},{\"seq\":2,\"date\":\"2099-01-03\"}]");
    }

    /**
     * Sets SyncManager's private lastRun to zero before each syncAll, so a sync in the middle of a
     * test starts from the same last-run value as the first one.
     */
    static void resync(Context c) throws Exception {
        java.lang.reflect.Field f = SyncManager.class.getDeclaredField("lastRun");
        f.setAccessible(true);
        // lastRun is static, so it is set with a null instance.
        f.set(null, 0L);
        SyncManager.syncAll(c);
    }

    /**
     * Both courses are listed, newest first. Deleting moves 围棋 to the trash rather than purging
     * it. Archiving keeps 钢琴 in the list under the status 已归档. A tap opens the detail screen with
     * the local id.
     */
    @Test public void coursesTabArchivesDeletesAndOpensDetail() {
        long keep = course("钢琴", 4, "2"), gone = course("围棋", 2, "3");
        MainActivity a = main("student", 2);
        RecyclerView rv = list(tab(a, "courses"), R.id.rv_courses);
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performLongClick();     // 围棋 (newest first)
        pick(2);                                  // 删除
        assertEquals(gone, Db.get(app).coursesTrash().get(0).id);
        // The list is looked up again after each change, so the checks see the rows as they were
        // rebuilt.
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

    /**
     * The student joins through the server, and syncAll copies the course into the local Db. The
     * row's time line starts with "课码 <code>" and counts the members. Tapping it copies the code
     * to the clipboard and opens a dialog that lists each member as "name（account）" on its own
     * line.
     */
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

    /**
     * A wrong code is refused with a toast. The right code adds the course under the name
     * "英语（王老师）", with the teacher name in full-width parentheses. The stat line ends with
     * taught/total, here 0/2, and the count the student has confirmed.
     */
    @Test public void studentJoinsByCodeAndConfirmsTheTeachersNotice() throws Exception {
        login("tea2", "secret1", "teacher");
        JSONObject cc = cloudCourse("tea2", "英语");
        login("stu2", "secret1", "student");
        MainActivity a = main("student", 2);
        View v = tab(a, "courses");
        v.findViewById(R.id.ll_cloud).performClick();
        fillDialog("WRONG1");
        waitFor("refused", () -> "课码不存在，请核对后再输入".equals(ShadowToast.getTextOfLatestToast()));
        v.findViewById(R.id.ll_cloud).performClick();
        fillDialog(cc.getString("code"));
        waitFor("joined", () -> list(v, R.id.rv_courses).getAdapter().getItemCount() == 1);
        View row = list(v, R.id.rv_courses).getChildAt(0);
        assertEquals("英语（王老师）", text(row, R.id.tv_name));
        assertEquals("老师的课", text(row, R.id.tv_source));
        assertTrue(text(row, R.id.tv_stat).endsWith("老师已授 0/2 · 已确认 0"));

        // The server id of the course's first lesson, read from the student's my_joined listing,
        // is used to confirm that lesson as the teacher.
        long lessonId = serverPost("act", "my_joined", "account", "stu2").getJSONArray("list").getJSONObject(0)
                .getJSONArray("lessons").getJSONObject(0).getLong("id");
        serverPost("act", "teacher_confirm", "teacher_account", "tea2", "lesson_id", String.valueOf(lessonId));
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_courses);
        LinearLayout notices = v.findViewById(R.id.ll_notices);
        waitFor("notice", () -> notices.getChildCount() == 1);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals(1, nav.getBadge(R.id.nav_courses).getNumber());
        // Tapping the notice marks the local lesson DONE and removes the badge. It also moves the
        // stat line to 1/2 with 1 confirmed.
        notices.getChildAt(0).performClick();
        waitFor("confirmed", () -> Db.get(app).lessonByCloudId(lessonId).status == Lesson.DONE);
        waitFor("badge gone", () -> nav.getBadge(R.id.nav_courses) == null);
        waitFor("teacher progress", () -> text(list(v, R.id.rv_courses).getChildAt(0), R.id.tv_stat).endsWith("老师已授 1/2 · 已确认 1"));
    }

    /**
     * This is the reverse flow: the student reports lesson 1 on the server, and the teacher's
     * courses tab shows it as a notice to confirm. Confirming it marks the lesson DONE locally. It
     * also leaves the student a notice of type "r" with confirmed set to 1.
     */
    @Test public void teacherConfirmsAStudentsReportAndTheStudentGetsAReceipt() throws Exception {
        login("tea5", "secret1", "teacher");
        Pref.setRole(app, "teacher");
        JSONObject cc = cloudCourse("tea5", "编程");
        // Registers the student account on the server so that it can join; the pass_hash value is
        // never used to sign in.
        serverPost("act", "register", "account", "stu5", "pass_hash", "x", "nickname", "小东");
        serverPost("act", "join_course", "code", cc.getString("code"), "account", "stu5", "name", "小东");
        long lessonId = serverPost("act", "my_courses", "teacher_account", "tea5").getJSONArray("list").getJSONObject(0)
                .getJSONArray("lessons").getJSONObject(0).getLong("id");
        serverPost("act", "report_student_lesson", "lesson_id", String.valueOf(lessonId), "account", "stu5");
        SyncManager.syncAll(app);
        waitFor("restored", () -> Db.get(app).lessonByCloudId(lessonId) != null);
        MainActivity a = main("teacher", 2);
        LinearLayout notices = tab(a, "courses").findViewById(R.id.ll_notices);
        waitFor("report", () -> notices.getChildCount() == 1);
        // The notice text joins the student nickname, the course name, the lesson seq and the
        // lesson date, which is today because of cloudCourse.
        assertEquals("学员消课：小东 · 编程 第1节 " + DateUtil.today() + "（点击确认）", ((TextView) notices.getChildAt(0)).getText().toString());
        notices.getChildAt(0).performClick();
        waitFor("taken", () -> Db.get(app).lessonByCloudId(lessonId).status == Lesson.DONE);
        JSONObject receipt = serverPost("act", "my_notice_all", "account", "stu5").getJSONArray("list").getJSONObject(0);
        assertEquals("r", receipt.getString("type"));
        assertEquals(1, receipt.getInt("confirmed"));
    }

    /**
     * Hands the choice of an options-menu item by index to NotesTest.menu.
     */
    static void menu(android.app.Activity a, int index) { NotesTest.menu(a, index); }

    /**
     * An id of 0 opens the editor for a new course; any other value edits that local course.
     */
    CourseEditActivity editor(long id) {
        return Robolectric.buildActivity(CourseEditActivity.class, new Intent(app, CourseEditActivity.class).putExtra("id", id)).setup().get();
    }

    @Test public void courseEditorSchedulesResizesAndRefusesFinished() {
        // No session has been set yet, so the editor closes itself during setup.
        assertTrue(editor(0).isFinishing());   // 建课请先登录
        Pref.setSession(app, 7, "local", "");
        Pref.setRole(app, "student");
        CourseEditActivity a = editor(0);
        ((TextView) a.findViewById(R.id.et_name)).setText("书法");
        ((TextView) a.findViewById(R.id.et_total)).setText("4");
        // The chip ids are weekday numbers in the scheme DateUtil.weekdayCn returns, where 5 reads
        // 周五 and 6 reads 周六. Clicking chips 1 and 3 stores "1,3".
        ChipGroup days = a.findViewById(R.id.cg_weekdays);
        days.findViewById(1).performClick();
        days.findViewById(3).performClick();
        menu(a, 0);                              // 保存
        Course c = Db.get(app).courses().get(0);
        assertEquals("1,3", c.weekdays);
        List<Lesson> ls = Db.get(app).lessons(c.id);
        assertEquals(4, ls.size());
        // Every generated lesson falls on one of the chosen weekdays.
        for (Lesson l : ls) assertTrue(c.weekdaySet().contains(DateUtil.weekdayCn(DateUtil.parse(l.date))));

        // Raising the total from 4 to 6 appends lessons: seq 6 exists, and the fifth date comes
        // after the fourth. Lowering it to 3 then leaves exactly 3 lessons.
        CourseEditActivity b = editor(c.id);
        ((TextView) b.findViewById(R.id.et_total)).setText("6");
        menu(b, 0);
        ls = Db.get(app).lessons(c.id);
        assertEquals(6, ls.get(5).seq);
        assertTrue(ls.get(4).date.compareTo(ls.get(3).date) > 0);
        CourseEditActivity d = editor(c.id);
        ((TextView) d.findViewById(R.id.et_total)).setText("3");
        menu(d, 0);
        assertEquals(3, Db.get(app).lessonCountAll(c.id));

        // Once every lesson is DONE the course counts as finished. The editor then refuses to save
        // with a toast, and the lesson count stays at 3.
        for (Lesson l : Db.get(app).lessons(c.id)) Db.get(app).lessonSetStatus(l.id, Lesson.DONE);
        CourseEditActivity e = editor(c.id);
        ((TextView) e.findViewById(R.id.et_total)).setText("5");
        menu(e, 0);
        assertEquals("课程已结课，不能再编辑修改", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Db.get(app).lessonCountAll(c.id));
    }

    /**
     * Confirming the batch dialog's sample row creates the course on the server and shows a
     * summary that contains its code. The server lists 10 lessons for it.
     */
    @Test public void batchCreatesCloudCoursesWithCodesAndLocalCourses() throws Exception {
        login("tea3", "secret1", "teacher");
        Pref.setRole(app, "teacher");
        CourseEditActivity a = editor(0);
        a.findViewById(R.id.btn_batch).performClick();
        press(DialogInterface.BUTTON_POSITIVE);   // 批量创建: the sample row 数学 13:00-15:00 周六 × 10
        waitFor("summary", () -> {
            TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains("课码: ");
        });
        JSONObject mine = serverPost("act", "my_courses", "teacher_account", "tea3").getJSONArray("list").getJSONObject(0);
        TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(m.getText().toString().contains("✓ 数学 13:00-15:00 周六 × 10 节  课码: " + mine.getString("code")));
        assertEquals(10, mine.getJSONArray("lessons").length());

        // The second dialog, opened with false, ends in a local course made from the same sample
        // row. Its first lesson falls on weekday 6.
        BatchCourseDialog.show(a, false, null);
        press(DialogInterface.BUTTON_POSITIVE);
        Course c = Db.get(app).courses().get(0);
        assertEquals("数学", c.name);
        assertEquals("13:00", c.tStart);
        assertEquals(10, Db.get(app).lessons(c.id).size());
        assertEquals(6, DateUtil.weekdayCn(DateUtil.parse(Db.get(app).lessons(c.id).get(0).date)));
    }

    /**
     * Lesson 1 is set to 已上 and lesson 2 to 请假, which the stat line counts against the total of 4.
     */
    @Test public void courseDetailSetsStatesAndReordersPendingLessons() {
        long id = course("奥数", 4, "1");
        org.robolectric.android.controller.ActivityController<CourseDetailActivity> ctl = Robolectric.buildActivity(
                CourseDetailActivity.class, new Intent(app, CourseDetailActivity.class).putExtra("id", id)).setup();
        CourseDetailActivity a = ctl.get();
        RecyclerView rv = list(a, R.id.rv_lessons);
        assertEquals(4, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performClick();
        pick(1);                                  // 已上
        list(a, R.id.rv_lessons).getChildAt(1).performClick();
        pick(2);                                  // 请假
        assertEquals("已上 1 · 请假 1 · 共 4 节", text(a, R.id.tv_stat));
        assertEquals("请假", text(list(a, R.id.rv_lessons).getChildAt(1), R.id.tv_status));

        // Moving the course to weekday 5 in the Db and then pausing and resuming makes the detail
        // screen reload the course before the reorder.
        Course c = Db.get(app).course(id);
        c.weekdays = "5";
        Db.get(app).courseSave(c);               // as in the editor, then back to the detail
        ctl.pause().resume();
        a.findViewById(R.id.btn_reorder).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        List<Lesson> ls = Db.get(app).lessons(id);
        assertEquals(4, ls.size());
        int seqs = 0;
        // Only the pending lessons are moved: each lands on a Friday, today or later, and keeps
        // its seq. So their seqs are 3 and 4, summing to 7, while lessons 1 and 2 keep their
        // states.
        for (Lesson l : ls) if (l.status == Lesson.PENDING) {
            seqs += l.seq;
            assertEquals(5, DateUtil.weekdayCn(DateUtil.parse(l.date)));
            assertTrue(l.date.compareTo(DateUtil.today()) >= 0);
        }
        assertEquals(3 + 4, seqs);
        // The course helper sets no times, so 09:00 ~ 11:00 are the times the course shows without
        // them.
        assertEquals("常规: 周五 09:00 ~ 11:00", text(a, R.id.tv_sched));

        // After courseDelete the open screen still passes the id to the editor. A newly opened
        // detail screen for that id finishes during setup.
        Db.get(app).courseDelete(id);
        a.findViewById(R.id.btn_edit).performClick();
        assertEquals(id, shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
        assertTrue(Robolectric.buildActivity(CourseDetailActivity.class,
                new Intent(app, CourseDetailActivity.class).putExtra("id", id)).setup().get().isFinishing());
    }

    @Test public void todayTabConsumesLeavesAndRestoresLessons() {
        Course c = new Course();
        c.name = "舞蹈"; c.total = 3; c.weekdays = "1";
        long id = Db.get(app).courseSave(c);
        // Adds a single lesson dated today, so the today tab shows one row and the next day shows
        // none.
        long lid = Db.get(app).insertLesson(id, 1, DateUtil.today(), 0, "", "", "", 0);
        MainActivity a = main("student", 3);
        View v = tab(a, "today");
        assertTrue(text(v, R.id.tv_day).startsWith("今天 · "));
        list(v, R.id.rv_today).getChildAt(0).findViewById(R.id.btn_consume).performClick();
        assertEquals(Lesson.DONE, Db.get(app).lesson(lid).status);
        // The toast counts what is left: a total of 3 minus 1 done leaves 2.
        assertEquals("已消课：舞蹈 第1节，剩 2 / 3 节", ShadowToast.getTextOfLatestToast());
        assertEquals("已消课 ✓", text(list(v, R.id.rv_today).getChildAt(0), R.id.tv_done));
        list(v, R.id.rv_today).getChildAt(0).performLongClick();
        // Restoring sets the lesson back to PENDING, which brings back the leave button used next.
        pick(0);                                  // 恢复为待上
        assertEquals(Lesson.PENDING, Db.get(app).lesson(lid).status);
        list(v, R.id.rv_today).getChildAt(0).findViewById(R.id.btn_leave).performClick();
        assertEquals(Lesson.LEAVE, Db.get(app).lesson(lid).status);

        v.findViewById(R.id.btn_next_day).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_empty).getVisibility());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        // For any day other than today the heading is DateUtil.mdWeek of that date, without the
        // "今天 · " prefix.
        assertEquals(DateUtil.mdWeek(DateUtil.ymd(next)), text(v, R.id.tv_day));
    }

    /**
     * One sync does three things. It uploads the own course and its lessons, giving each a
     * cloudId. It copies the joined course down, making 2 courses. It removes the local course
     * whose cloudId 9999 the server does not list.
     */
    @Test public void syncUploadsOwnCoursesCopiesJoinedPurgesGoneAndRestoresLost() throws Exception {
        login("tea4", "secret1", "teacher");
        String code = cloudCourse("tea4", "物理").getString("code");
        login("stu4", "secret1", "student");
        Pref.setRole(app, "student");
        serverPost("act", "join_course", "code", code, "account", "stu4", "name", "小红");
        long own = course("游泳", 2, "6");
        Course ghost = new Course();
        ghost.name = "已下架"; ghost.weekdays = "1"; ghost.cloudId = 9999;
        long ghostId = Db.get(app).courseSave(ghost);

        resync(app);
        // lessons(own).get(1) is the second of the two lessons, so the wait also covers the
        // lessons being uploaded, not just the course.
        waitFor("own up", () -> Db.get(app).course(own).cloudId > 0 && Db.get(app).lessons(own).get(1).cloudId > 0);
        waitFor("joined down", () -> Db.get(app).courses().size() == 2);
        assertNull(Db.get(app).course(ghostId));
        long cloudId = Db.get(app).course(own).cloudId;

        Lesson first = Db.get(app).lessons(own).get(0);
        Db.get(app).lessonSetStatus(first.id, Lesson.DONE);
        resync(app);
        waitFor("state up", () -> Db.get(app).lessonsUnsyncedStatus().isEmpty());
        JSONObject up = serverPost("act", "my_all", "account", "stu4", "role", "student").getJSONArray("own").getJSONObject(0);
        // On the server a DONE lesson reads status 1.
        assertEquals(1, up.getJSONArray("lessons").getJSONObject(0).getInt("status"));

        // After the local course is purged, the next sync restores it from the server by its
        // cloudId, with one lesson done.
        Db.get(app).coursePurge(own);
        resync(app);
        waitFor("restored", () -> Db.get(app).courseByCloudId(cloudId) != null);
        assertEquals(1, Db.get(app).courseByCloudId(cloudId).done);
    }

    /**
     * Concatenates the server status of each lesson of the student's first own course. For
     * example, "10" means the first lesson is taken and the second is pending. On an exception it
     * returns what was built so far, which keeps the callers' waits polling.
     */
    static String cloudStates(String account) {
        StringBuilder sb = new StringBuilder();
        try {
            org.json.JSONArray ls = serverPost("act", "my_all", "account", account, "role", "student")
                    .getJSONArray("own").getJSONObject(0).getJSONArray("lessons");
            for (int i = 0; i < ls.length(); i++) sb.append(ls.getJSONObject(i).getInt("status"));
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * A course that is already uploaded still sends later changes. After the first lesson becomes
     * LEAVE and the second DONE, the server reads "21".
     */
    @Test public void syncUploadsLaterStatusChangesOfAnUploadedCourse() throws Exception {
        login("stu11", "secret1", "student");
        Pref.setRole(app, "student");
        long own = course("书法", 2, "6");
        resync(app);
        waitFor("own up", () -> Db.get(app).lessons(own).get(1).cloudId > 0);
        List<Lesson> ls = Db.get(app).lessons(own);
        Db.get(app).lessonSetStatus(ls.get(0).id, Lesson.DONE);
        resync(app);
        waitFor("taken up", () -> cloudStates("stu11").equals("10") && Db.get(app).lessonsUnsyncedStatus().isEmpty());
        Db.get(app).lessonSetStatus(ls.get(0).id, Lesson.LEAVE);
        Db.get(app).lessonSetStatus(ls.get(1).id, Lesson.DONE);
        resync(app);
        waitFor("synced", () -> Db.get(app).lessonsUnsyncedStatus().isEmpty());
        assertEquals("21", cloudStates("stu11"));
    }

    /**
     * Courses in the local trash are not brought back by a sync, whether they were joined or own.
     * Only the newly joined 足球 comes down, and the trash still holds 2 items.
     */
    @Test public void syncLeavesTrashedCoursesInTheTrash() throws Exception {
        login("tea12", "secret1", "teacher");
        String a = cloudCourse("tea12", "篮球").getString("code"), b = cloudCourse("tea12", "足球").getString("code");
        login("stu12", "secret1", "student");
        Pref.setRole(app, "student");
        serverPost("act", "join_course", "code", a, "account", "stu12", "name", "小北");
        long own = course("跳绳", 1, "6");
        resync(app);
        waitFor("up and down", () -> Db.get(app).course(own).cloudId > 0 && Db.get(app).courses().size() == 2);
        for (Course c : Db.get(app).courses()) Db.get(app).courseDelete(c.id);
        serverPost("act", "join_course", "code", b, "account", "stu12", "name", "小北");
        resync(app);
        waitFor("joined", () -> !Db.get(app).courses().isEmpty());
        assertEquals(1, Db.get(app).courses().size());
        assertEquals("足球（王老师）", Db.get(app).courses().get(0).name);
        assertEquals(2, Db.get(app).trashItems().size());
    }

    /**
     * Lesson 1 was taught before the student joined, and lesson 3 is confirmed through a notice.
     * Only lesson 2, marked DONE locally, should reach the teacher as a report. So the teacher
     * gets exactly one notice, for seq 2.
     */
    @Test public void syncReportsOnlyTheStudentsOwnTakenLessons() throws Exception {
        login("tea13", "secret1", "teacher");
        JSONObject cc = serverPost("act", "create_course", "teacher_account", "tea13", "teacher_name", "王老师", "name", "美术",
                "total", "3", "lessons", "[{\"seq\":1,\"date\":\"2099-01-01\"},{\"seq\":2,\"date\":\"2099-01-02\"},"
                        + "{\"seq\":3,\"date\":\"2099-01-03\"}]");
        org.json.JSONArray ls = serverPost("act", "my_courses", "teacher_account", "tea13").getJSONArray("list")
                .getJSONObject(0).getJSONArray("lessons");
        long first = ls.getJSONObject(0).getLong("id"), second = ls.getJSONObject(1).getLong("id"), third = ls.getJSONObject(2).getLong("id");
        serverPost("act", "teacher_confirm", "teacher_account", "tea13", "lesson_id", String.valueOf(first));
        login("stu13", "secret1", "student");
        serverPost("act", "join_course", "code", cc.getString("code"), "account", "stu13", "name", "小西");
        MainActivity a = main("student", 2);     // its start syncs: the course comes down with 第1节 taught
        waitFor("copied", () -> Db.get(app).lessonByCloudId(third) != null);
        serverPost("act", "teacher_confirm", "teacher_account", "tea13", "lesson_id", String.valueOf(third));
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_courses);
        LinearLayout notices = tab(a, "courses").findViewById(R.id.ll_notices);
        waitFor("notice", () -> notices.getChildCount() == 1);
        notices.getChildAt(0).performClick();     // confirms 第3节
        waitFor("confirmed", () -> Db.get(app).lessonByCloudId(third).status == Lesson.DONE);
        // Marks lesson 2 DONE on the device only, which leaves its status waiting for upload.
        Db.get(app).lessonSetStatus(Db.get(app).lessonByCloudId(second).id, Lesson.DONE);
        resync(app);
        waitFor("reported", () -> Db.get(app).lessonsUnsyncedStatus().isEmpty());
        org.json.JSONArray toTeacher = serverPost("act", "my_notices", "account", "tea13").getJSONArray("list");
        assertEquals(1, toTeacher.length());
        assertEquals(2, toTeacher.getJSONObject(0).getInt("seq"));
    }
}
