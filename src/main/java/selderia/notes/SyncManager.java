/*
 * Runs a two-way merge between the local Db and the cloud for the logged-in account. syncAll
 * returns early when cloud is disabled, nobody is logged in, or a run began under 3 seconds ago.
 * It then registers the current user if that user was created offline, and asks myAll for own and
 * joined courses. All merge work happens inside the myAll callback in a fixed order: purge, copy
 * joined courses, restore own courses, upload unsynced courses, then push per-lesson status. A
 * failed cloud call changes no local data.
 */
package selderia.notes;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 双向合并同步管理器。
 *
 * 节流：3 秒内同一进程只允许跑一次。
 *
 * <p>合并策略（每次 syncAll 都执行）：
 * <ol>
 *   <li><b>拉云端全量</b>：拿到云端课程 ID 列表 + 课程数据</li>
 *   <li><b>清理已消失的本地数据</b>：本地课程 cloud_id 不在云端列表 → 删除</li>
 *   <li><b>拉云增量到本地</b>（仅学生版学员加入的课）</li>
 *   <li><b>推本地未同步数据</b>：
 *       (a) 本人课程 → putCourse 整课上传
 *       (b) 教师 → teacherConfirm
 *       (c) 学生本地 status=1（已消课）→ reportStudentLesson
 *       (d) 学生本地课程 cloud_id=0 → putCourse</li>
 * </ol>
 */
public class SyncManager {

    /**
     * Start time of the last accepted run, shared by every caller in the process; volatile so a
     * write on one thread is seen on others.
     */
    private static volatile long lastRun = 0;

    public static void syncAll(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!Config.CLOUD_ENABLED) return;
        if (!Pref.loggedIn(app)) return;
        long now = System.currentTimeMillis();
        // Throttle example: a run at 10000 ms sets lastRun, a call at 12500 ms (diff 2500)
        // returns, and one at 13000 ms (diff 3000) proceeds.
        if (now - lastRun < 3000) return;
        lastRun = now;

        final Db db = Db.get(app);
        final boolean teacher = Pref.isTeacher(app);
        final String account = Pref.account(app);

        // 离线注册的本机账号：当前登录的那个联网后补注册到服务器（其 token 成为本次会话）
        for (User u : db.usersUnsynced()) {
            // Only the user matching the current account is registered; other unsynced local users
            // stay unsynced.
            if (!u.account.equals(account)) continue;
            Cloud.register(u.account, u.password, u.nickname, Pref.roles(app), "", "",
                new Cloud.UserCb() {
                    // The user is marked synced only on success, so a failed registration is tried
                    // again on the next run.
                    @Override public void onOk(long id, String acc, String nick, String roles) { db.markUserSynced(u.id); }
                    @Override public void onFail(String m) {}
                });
        }

        Cloud.myAll(account, teacher ? "teacher" : "student", new Cloud.AllCb() {
            @Override public void onOk(List<Cloud.CloudCourse> own,
                                       List<Cloud.JoinedCourse> joined,
                                       long[] allIds) {
                // ① 把云端课程 ID 集合算出来：own + joined（学员视角）
                HashSet<Long> keep = new HashSet<>();
                // keep comes from allIds plus joined ids, not from the own list.
                for (long cid : allIds) keep.add(cid);
                // Joined ids are added as well, so a joined course survives the purge even when it
                // is absent from allIds.
                for (Cloud.JoinedCourse jc : joined) keep.add(jc.id);

                // ② 关联清理：本地课程 cloud_id 不在 keep 中 → 删除
                db.purgeCloudCoursesNotIn(keep);

                // ③ 学员拉云增量：本地写入每个 joined 课程（cloud_id=jc.id），不存在才插入
                for (Cloud.JoinedCourse jc : joined) {
                    // Teachers never copy joined courses, though joined ids still shield matching
                    // local courses from the purge.
                    if (!teacher) {
                        copyJoinedToLocal(app, jc, db);
                    }
                }

                // ④ 恢复/绑定：云端有、本地无（cloud_id 找不到本地课程）→ 插入本地
                for (Cloud.CloudCourse cc : own) {
                    // Restores only when no local course, trashed ones included, has this cloud id,
                    // so repeated syncs do not duplicate.
                    if (db.courseByCloudId(cc.id) == null) {
                        restoreOwnCourse(app, cc);
                    }
                }

                // ⑤ 兜底补传：学员本地 cloud_id=0 的课程 → putCourse 一次全量
                for (Course c : db.courses()) {
                    // Teachers skip this step. A student course with cloudId 0 is uploaded whole,
                    // and putCourseFull stores the returned cloud id so later runs skip it.
                    if (c.cloudId != 0 || teacher) continue;
                    putCourseFull(app, account, c, db, null);
                }

                // ⑥ 上行单次状态：本人课程整课上传 / 教师 confirm / 学员 lesson_report
                List<Lesson> pending = db.lessonsUnsyncedStatus();
                for (final Lesson l : pending) {
                    Course c = db.course(l.cid);
                    // Lessons of a deleted course, or of one not yet uploaded, are skipped and
                    // stay pending until the course has a cloud id.
                    if (c == null || c.cloudId == 0) continue;
                    // Ownership is checked first, so a teacher's own course is uploaded whole
                    // rather than confirmed lesson by lesson.
                    if (isOwnCourse(c, own)) {
                        // 整课属于本人：putCourse 把课程+课次全推
                        putCourseFull(app, account, c, db, new Cloud.Cb() {
                            @Override public void onOk(JSONObject r) {
                                markAllSynced(app, c.id, db);
                            }
                            @Override public void onFail(String m) {}
                        });
                    } else if (teacher) {
                        Cloud.teacherConfirm(account, l.cloudId, new Cloud.Cb() {
                            @Override public void onOk(JSONObject r) { db.markLessonSynced(l.id); }
                            @Override public void onFail(String m) {}
                        });
                    } else if (l.status == Lesson.DONE) {
                        Cloud.reportStudentLesson(l.cloudId, account, new Cloud.Cb() {
                            @Override public void onOk(JSONObject r) { db.markLessonSynced(l.id); }
                            @Override public void onFail(String m) {}
                        });
                    }
                }
            }
            @Override public void onFail(String m) {
                // 拉云失败：不动本地
            }
        });
    }

    /** 本地课程是否在云端列表中（属于本人） */
    private static boolean isOwnCourse(Course c, List<Cloud.CloudCourse> own) {
        for (Cloud.CloudCourse cc : own) {
            if (cc.id == c.cloudId) return true;
        }
        return false;
    }

    /** 整课推上传：角色优先取课程 ownerRole，否则按当前身份 */
    private static void putCourseFull(Context app, String account, Course c,
                                       Db db, Cloud.Cb done) {
        List<Lesson> lessons = db.lessons(c.id);
        // Example: a course whose ownerRole is "student" uploads as student even on a teacher
        // login, while an empty ownerRole on a teacher login sends "teacher".
        String role = (c.ownerRole != null && !c.ownerRole.isEmpty())
            ? c.ownerRole
            : (Pref.isTeacher(app) ? "teacher" : "student");
        Cloud.putCourse(account, c.cloudId, c, lessons, role, new Cloud.Cb() {
            @Override public void onOk(JSONObject r) {
                // optLong yields 0 when course_id is missing from the reply, and that value is
                // stored as the course's cloud id.
                long cid = r.optLong("course_id");
                JSONArray lids = r.optJSONArray("lesson_ids");
                db.setCourseCloud(c.id, cid);
                // Returned ids are paired by position with the db.lessons order, up to the shorter
                // list: 5 local lessons and 4 returned ids update only the first 4.
                if (lids != null) for (int i = 0; i < lids.length() && i < lessons.size(); i++) {
                    db.setLessonCloud(lessons.get(i).id, lids.optLong(i));
                }
                if (done != null) done.onOk(r);
            }
            @Override public void onFail(String m) {
                if (done != null) done.onFail(m);
            }
        });
    }

    /** putCourse 成功后标记该课程所有课次已同步 */
    private static void markAllSynced(Context app, long courseId, Db db) {
        for (Lesson l : db.lessons(courseId)) db.markLessonSynced(l.id);
    }

    /** 学员拉云增量：把 joined 课程（带课次）写入本地，已存在则跳过 */
    public static void copyJoinedToLocal(Context app, Cloud.JoinedCourse jc, Db db) {
        // A course already carrying this cloud id ends the copy, so repeated syncs insert each
        // joined course once.
        Course local = db.courseByCloudId(jc.id);
        if (local != null) return;
        Course c = new Course();
        // The teacher name is appended in full-width parentheses, e.g. name A and teacher B give
        // "A（B）".
        c.name = jc.name + "（" + jc.teacherName + "）";
        // A non-positive cloud total falls back to the lesson count, and empty times fall back to
        // 09:00 and 11:00.
        c.total = jc.total > 0 ? jc.total : jc.lessons.size();
        c.tStart = jc.tStart.isEmpty() ? "09:00" : jc.tStart;
        c.tEnd   = jc.tEnd.isEmpty()   ? "11:00" : jc.tEnd;
        c.student = "";
        c.cloudId = jc.id;
        c.ownerRole = "student";
        // Weekdays come from the lesson dates: weekdayCn values 3, 1, 3 give "1,3" because the
        // TreeSet sorts and dedupes. Unparseable dates are skipped, and no usable date yields "1".
        TreeSet<Integer> ws = new TreeSet<>();
        for (Cloud.CloudLesson cl : jc.lessons) {
            try { ws.add(DateUtil.weekdayCn(DateUtil.parse(cl.date))); } catch (Exception ignore) {}
        }
        StringBuilder sb = new StringBuilder();
        for (int wd : ws) { if (sb.length() > 0) sb.append(","); sb.append(wd); }
        c.weekdays = sb.length() > 0 ? sb.toString() : "1";
        long cid = db.courseSave(c);
        for (Cloud.CloudLesson cl : jc.lessons) {
            // Only teacher status 1 maps to consumed; every other status becomes 0 locally. A
            // lesson taken on the cloud is already synced, so it is not reported back.
            long lid = db.insertLesson(cid, cl.seq, cl.date, cl.tStatus == 1 ? Lesson.DONE : Lesson.PENDING,
                cl.remark, cl.tStart, cl.tEnd, cl.id);
            if (cl.tStatus == 1) db.markLessonSynced(lid);
        }
    }

    /** 恢复：云端有但本地无的本人课程 → 写入本地 */
    private static void restoreOwnCourse(Context app, Cloud.CloudCourse cc) {
        // Builds the course as copyJoinedToLocal does, but keeps the cloud name unchanged, takes
        // the owner role from the current login and marks no lesson synced. It inserts
        // unconditionally, so the caller checks courseByCloudId first.
        Course c = new Course();
        c.name = cc.name;
        c.total = cc.total > 0 ? cc.total : cc.lessons.size();
        c.tStart = cc.tStart.isEmpty() ? "09:00" : cc.tStart;
        c.tEnd   = cc.tEnd.isEmpty()   ? "11:00" : cc.tEnd;
        c.student = "";
        c.cloudId = cc.id;
        c.ownerRole = Pref.isTeacher(app) ? "teacher" : "student";
        TreeSet<Integer> ws = new TreeSet<>();
        for (Cloud.CloudLesson cl : cc.lessons) {
            try { ws.add(DateUtil.weekdayCn(DateUtil.parse(cl.date))); } catch (Exception ignore) {}
        }
        StringBuilder sb = new StringBuilder();
        for (int wd : ws) { if (sb.length() > 0) sb.append(","); sb.append(wd); }
        c.weekdays = sb.length() > 0 ? sb.toString() : "1";
        long cid = db(app).courseSave(c);
        for (Cloud.CloudLesson cl : cc.lessons) {
            db(app).insertLesson(cid, cl.seq, cl.date, cl.tStatus == 1 ? Lesson.DONE : Lesson.PENDING,
                cl.remark, cl.tStart, cl.tEnd, cl.id);
        }
    }

    private static Db db(Context c) { return Db.get(c); }
}
