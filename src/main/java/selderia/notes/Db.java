/*
 * Stores notes, courses with their per-session lessons, local user accounts and login records in
 * one SQLite database reached through a single shared helper. Notes and courses are soft-deleted
 * by setting deleted=1 and live in a shared trash until restored or purged; purging a course
 * always removes its lesson rows too. Course progress (sessions done, on leave, next pending) is
 * not stored but recounted from lesson rows each time a course is loaded. Rows linked to a server
 * copy carry cloud_id>0, and the t_sync and synced flags mark which lesson statuses and accounts
 * still need uploading, so callers read the unsynced lists and then call the matching mark method.
 */
package selderia.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 本地 SQLite：
 *  note 笔记；course 课程（名称/总课时/周期/上课时间）；
 *  lesson 每次上课记录（日期/状态：待上/已上/请假）；user 本地账户；login_log 登录记录。
 */
public class Db extends SQLiteOpenHelper {
    /**
     * Process-wide instance, created lazily by get and reused by every later caller.
     */
    private static Db inst;

    public static Db get(Context c) {
        // The application context is kept rather than the caller's, so the helper never holds on
        // to a short-lived Activity.
        if (inst == null) inst = new Db(c.getApplicationContext());
        return inst;
    }

    /**
     * Version 7 must match the highest o<N block in onUpgrade; raising it without adding a block
     * leaves existing installs on the old schema.
     */
    private Db(Context c) { super(c, "selderia_notes.db", null, 7); }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // onCreate builds the full current schema, so a fresh install never runs onUpgrade.
        d.execSQL("CREATE TABLE IF NOT EXISTS note(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT DEFAULT '', content TEXT DEFAULT '', amount REAL DEFAULT 0,io INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, done INTEGER DEFAULT 0,created INTEGER, updated INTEGER, deleted INTEGER DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS course(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, total INTEGER, weekdays TEXT, t_start TEXT, t_end TEXT,remark TEXT DEFAULT '', archived INTEGER DEFAULT 0, created INTEGER, student TEXT DEFAULT '',deleted INTEGER DEFAULT 0, cloud_id INTEGER DEFAULT 0, owner_role TEXT DEFAULT '')");
        d.execSQL("CREATE TABLE IF NOT EXISTS lesson(id INTEGER PRIMARY KEY AUTOINCREMENT,cid INTEGER, seq INTEGER, date TEXT, status INTEGER DEFAULT 0, remark TEXT DEFAULT '',cloud_id INTEGER DEFAULT 0, t_start TEXT DEFAULT '', t_end TEXT DEFAULT '', t_sync INTEGER DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS user(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT UNIQUE, password TEXT, nickname TEXT DEFAULT '', created INTEGER, synced INTEGER DEFAULT 0)");
        d.execSQL("CREATE TABLE IF NOT EXISTS login_log(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT, device TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int o, int n) {
        // Each block runs when the installed version is below its number, so steps cascade:
        // upgrading from 4 runs the o<5, o<6 and o<7 blocks in order. Every ALTER is wrapped so an
        // already-present column is ignored rather than aborting the upgrade.
        if (o < 2) {
            try { d.execSQL("ALTER TABLE course ADD COLUMN student TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
        if (o < 3) {
            try { d.execSQL("ALTER TABLE note ADD COLUMN deleted INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { d.execSQL("ALTER TABLE course ADD COLUMN deleted INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            // A user table created here lacks synced; the o<6 block below adds it later in the
            // same upgrade.
            d.execSQL("CREATE TABLE IF NOT EXISTS user(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT UNIQUE, password TEXT, nickname TEXT DEFAULT '', created INTEGER)");
            d.execSQL("CREATE TABLE IF NOT EXISTS login_log(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT, device TEXT, time INTEGER)");
        }
        if (o < 4) {
            // 本地记录对应的云端 id
            try { d.execSQL("ALTER TABLE course ADD COLUMN cloud_id INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { d.execSQL("ALTER TABLE lesson ADD COLUMN cloud_id INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (o < 5) {
            // 每节课的上课时间
            try { d.execSQL("ALTER TABLE lesson ADD COLUMN t_start TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { d.execSQL("ALTER TABLE lesson ADD COLUMN t_end TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
        if (o < 6) {
            // 课时状态与账户的同步标记
            try { d.execSQL("ALTER TABLE lesson ADD COLUMN t_sync INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { d.execSQL("ALTER TABLE user ADD COLUMN synced INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (o < 7) {
            // 课程所属角色
            try { d.execSQL("ALTER TABLE course ADD COLUMN owner_role TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
    }

    // === note ===
    public List<Note> notesAll() {
        List<Note> out = new ArrayList<>();
        // Pinned notes come first, then unfinished before finished, then the most recently edited.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM note WHERE deleted=0 ORDER BY pinned DESC, done ASC, updated DESC", null);
        while (c.moveToNext()) out.add(readNote(c));
        c.close();
        return out;
    }

    public List<Note> notesOfMonth(long start, long end) {
        List<Note> out = new ArrayList<>();
        // The range is half-open, created>=start and created<end, in epoch milliseconds, so
        // adjacent month bounds never count a note twice; only notes with a positive amount are
        // returned.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM note WHERE deleted=0 AND amount>0 AND created>=? AND created<? ORDER BY created DESC",
                new String[]{String.valueOf(start), String.valueOf(end)});
        while (c.moveToNext()) out.add(readNote(c));
        c.close();
        return out;
    }

    /**
     * Reads by position, so the query must yield
     * id,title,content,amount,io,pinned,done,created,updated as columns 0 to 8; SELECT * satisfies
     * this because the later-added deleted column sits after them.
     */
    private Note readNote(Cursor c) {
        Note it = new Note();
        it.id = c.getLong(0);
        it.title = c.getString(1);
        it.content = c.getString(2);
        it.amount = c.getDouble(3);
        it.io = c.getInt(4);
        it.pinned = c.getInt(5) != 0;
        it.done = c.getInt(6) != 0;
        it.created = c.getLong(7);
        it.updated = c.getLong(8);
        return it;
    }

    public Note note(long id) {
        // No deleted filter here, so a trashed note can still be loaded by id; null when the id
        // has no row.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,title,content,amount,io,pinned,done,created,updated FROM note WHERE id=?", new String[]{String.valueOf(id)});
        Note it = null;
        if (c.moveToFirst()) it = readNote(c);
        c.close();
        return it;
    }

    /**
     * A positive id updates that row and returns the same id, keeping its original created time;
     * otherwise a new row is inserted with created set and its new row id returned.
     */
    public long noteSave(Note it) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", it.title);
        cv.put("content", it.content);
        cv.put("amount", it.amount);
        cv.put("io", it.io);
        cv.put("pinned", it.pinned ? 1 : 0);
        cv.put("done", it.done ? 1 : 0);
        // Both paths stamp updated, which drives the ordering in notesAll and in the trash list.
        cv.put("updated", System.currentTimeMillis());
        if (it.id > 0) {
            d.update("note", cv, "id=?", new String[]{String.valueOf(it.id)});
            return it.id;
        }
        cv.put("created", System.currentTimeMillis());
        return d.insert("note", null, cv);
    }

    /**
     * Soft delete: only the flag changes, so updated still holds the last edit time used to sort
     * the trash.
     */
    public void noteDelete(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        d.update("note", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void noteRestore(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 0);
        d.update("note", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void notePurge(long id) {
        // Permanent removal regardless of the deleted flag.
        getWritableDatabase().delete("note", "id=?", new String[]{String.valueOf(id)});
    }

    // === course ===
    public List<Course> courses() {
        List<Course> out = new ArrayList<>();
        SQLiteDatabase d = getReadableDatabase();
        // Active courses come before archived ones, newest id first within each group.
        Cursor c = d.rawQuery("SELECT * FROM course WHERE deleted=0 ORDER BY archived ASC, id DESC", null);
        while (c.moveToNext()) out.add(readCourse(c));
        c.close();
        // Statistics are filled after the listing cursor is closed, costing three extra queries
        // per course.
        for (Course cc : out) fillCourseStat(d, cc);
        return out;
    }

    /**
     * Looks columns up by name, so it works with SELECT * whatever the column order; student,
     * owner_role and cloud_id fall back to empty or 0 when the column is absent.
     */
    private Course readCourse(Cursor c) {
        Course cc = new Course();
        cc.id = c.getLong(c.getColumnIndexOrThrow("id"));
        cc.name = c.getString(c.getColumnIndexOrThrow("name"));
        cc.total = c.getInt(c.getColumnIndexOrThrow("total"));
        cc.weekdays = c.getString(c.getColumnIndexOrThrow("weekdays"));
        cc.tStart = c.getString(c.getColumnIndexOrThrow("t_start"));
        cc.tEnd = c.getString(c.getColumnIndexOrThrow("t_end"));
        cc.remark = c.getString(c.getColumnIndexOrThrow("remark"));
        cc.archived = c.getInt(c.getColumnIndexOrThrow("archived")) != 0;
        cc.created = c.getLong(c.getColumnIndexOrThrow("created"));
        int studentIdx = c.getColumnIndex("student");
        cc.student = studentIdx >= 0 ? c.getString(studentIdx) : "";
        int roleIdx = c.getColumnIndex("owner_role");
        cc.ownerRole = roleIdx >= 0 ? c.getString(roleIdx) : "";
        int cloudIdx = c.getColumnIndex("cloud_id");
        cc.cloudId = cloudIdx >= 0 ? c.getLong(cloudIdx) : 0;
        return cc;
    }

    /** 已上/请假/下一节 由课程记录派生。 */
    private void fillCourseStat(SQLiteDatabase d, Course cc) {
        // done and leave are fresh COUNTs over this course's lessons with those statuses.
        cc.done = countStatus(d, cc.id, Lesson.DONE);
        cc.leave = countStatus(d, cc.id, Lesson.LEAVE);
        // The next session is the earliest status=0 lesson by date text then seq; when none
        // exists, nextSeq and nextDate are left as they were on the Course object.
        Cursor c = d.rawQuery("SELECT seq,date FROM lesson WHERE cid=? AND status=0 ORDER BY date ASC, seq ASC LIMIT 1",
                new String[]{String.valueOf(cc.id)});
        if (c.moveToFirst()) {
            cc.nextSeq = c.getInt(0);
            cc.nextDate = c.getString(1);
        }
        c.close();
    }

    private int countStatus(SQLiteDatabase d, long cid, int status) {
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM lesson WHERE cid=? AND status=?",
                new String[]{String.valueOf(cid), String.valueOf(status)});
        // COUNT(*) always yields one row; the 0 fallback covers an empty cursor only.
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    public Course course(long id) {
        SQLiteDatabase d = getReadableDatabase();
        // Unlike courseByCloudId, a trashed course is treated as absent and yields null.
        Cursor c = d.rawQuery("SELECT * FROM course WHERE id=? AND deleted=0", new String[]{String.valueOf(id)});
        Course cc = null;
        if (c.moveToFirst()) {
            cc = readCourse(c);
            fillCourseStat(d, cc);
        }
        c.close();
        return cc;
    }

    public long courseSave(Course cc) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", cc.name);
        cv.put("total", cc.total);
        cv.put("weekdays", cc.weekdays);
        cv.put("t_start", cc.tStart);
        cv.put("t_end", cc.tEnd);
        cv.put("remark", cc.remark);
        cv.put("archived", cc.archived ? 1 : 0);
        // A null ownerRole is stored as an empty string, matching the column default.
        cv.put("owner_role", cc.ownerRole == null ? "" : cc.ownerRole);
        cv.put("student", cc.student);
        // cloud_id is written on updates too, so saving a Course whose cloudId is 0 clears an
        // existing server link.
        cv.put("cloud_id", cc.cloudId);
        if (cc.id > 0) {
            d.update("course", cv, "id=?", new String[]{String.valueOf(cc.id)});
            return cc.id;
        }
        // created is set only on insert and is the sort key for the course trash list.
        cv.put("created", System.currentTimeMillis());
        return d.insert("course", null, cv);
    }

    /**
     * Archiving is independent of the deleted flag; archived courses still appear in courses() but
     * not in dayLessons.
     */
    public void courseArchive(long id, boolean archived) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("archived", archived ? 1 : 0);
        d.update("course", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** 删除到回收站（数据保留）。 */
    public void courseDelete(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        d.update("course", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void courseRestore(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 0);
        d.update("course", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void coursePurge(long id) {
        SQLiteDatabase d = getWritableDatabase();
        // Lessons go first so no lesson row is left pointing at a removed course id.
        d.delete("lesson", "cid=?", new String[]{String.valueOf(id)});
        d.delete("course", "id=?", new String[]{String.valueOf(id)});
    }

    public List<Course> coursesTrash() {
        List<Course> out = new ArrayList<>();
        // Trash entries are returned without statistics; fillCourseStat is not called here.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM course WHERE deleted=1 ORDER BY created DESC", null);
        while (c.moveToNext()) out.add(readCourse(c));
        c.close();
        return out;
    }

    // === lesson ===
    public List<Lesson> lessons(long cid) {
        List<Lesson> out = new ArrayList<>();
        // Ordered by date text then seq, the same ordering fillCourseStat uses to pick the next
        // session.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,cid,seq,date,status,remark,cloud_id,t_start,t_end,t_sync FROM lesson WHERE cid=? ORDER BY date ASC, seq ASC",
                new String[]{String.valueOf(cid)});
        while (c.moveToNext()) out.add(readLesson(c, 0));
        c.close();
        return out;
    }

    /**
     * o is the index of the lesson id column; the next nine columns must follow in the order of
     * the SELECT lists used here.
     */
    private Lesson readLesson(Cursor c, int o) {
        Lesson l = new Lesson();
        l.id = c.getLong(o);
        l.cid = c.getLong(o + 1);
        l.seq = c.getInt(o + 2);
        l.date = c.getString(o + 3);
        l.status = c.getInt(o + 4);
        l.remark = c.getString(o + 5);
        l.cloudId = c.getLong(o + 6);
        l.tStart = c.getString(o + 7);
        l.tEnd = c.getString(o + 8);
        l.tSync = c.getInt(o + 9);
        return l;
    }

    public Lesson lesson(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id,cid,seq,date,status,remark,cloud_id,t_start,t_end,t_sync FROM lesson WHERE id=?",
                new String[]{String.valueOf(id)});
        Lesson l = null;
        if (c.moveToFirst()) l = readLesson(c, 0);
        c.close();
        return l;
    }

    public Lesson lessonByCloudId(long cloudId) {
        // LIMIT 1 returns the first match only; null when no lesson carries that cloud id.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,cid,seq,date,status,remark,cloud_id,t_start,t_end,t_sync FROM lesson WHERE cloud_id=? LIMIT 1",
                new String[]{String.valueOf(cloudId)});
        Lesson l = null;
        if (c.moveToFirst()) l = readLesson(c, 0);
        c.close();
        return l;
    }

    /**
     * Giving a lesson a positive cloud_id makes it eligible for lessonsUnsyncedStatus once its
     * status is non-zero.
     */
    public void setLessonCloud(long lessonId, long cloudId) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cloud_id", cloudId);
        d.update("lesson", cv, "id=?", new String[]{String.valueOf(lessonId)});
    }

    /** 删掉本地关联云端、但云端 id 不在给定集合中的课程（连同其课时） */
    public void purgeCloudCoursesNotIn(Set<Long> keepCloudIds) {
        SQLiteDatabase d = getWritableDatabase();
        // Only linked courses are considered, so purely local courses with cloud_id 0 are never
        // removed; trashed courses are included because there is no deleted filter.
        Cursor c = d.rawQuery("SELECT id, cloud_id FROM course WHERE cloud_id>0", null);
        ArrayList<Long> del = new ArrayList<>();
        // Ids are collected first and deleted after the cursor is closed. For example, local links
        // 10 and 11 with keepCloudIds {10} remove the course linked to 11 and its lessons; an
        // empty set removes every linked course.
        while (c.moveToNext()) {
            if (!keepCloudIds.contains(c.getLong(1))) del.add(c.getLong(0));
        }
        c.close();
        for (long cid : del) {
            d.delete("lesson", "cid=?", new String[]{String.valueOf(cid)});
            d.delete("course", "id=?", new String[]{String.valueOf(cid)});
        }
    }

    public void setCourseCloud(long cid, long cloudId) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cloud_id", cloudId);
        d.update("course", cv, "id=?", new String[]{String.valueOf(cid)});
    }

    /** 插入一节课。tStart/tEnd 为 null 时存空串 */
    public long insertLesson(long cid, int seq, String date, int status, String remark,
                             String tStart, String tEnd, long cloudId) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cid", cid);
        cv.put("seq", seq);
        cv.put("date", date);
        cv.put("status", status);
        cv.put("remark", remark);
        cv.put("cloud_id", cloudId);
        cv.put("t_start", tStart == null ? "" : tStart);
        cv.put("t_end", tEnd == null ? "" : tEnd);
        return d.insert("lesson", null, cv);
    }

    public Course courseByCloudId(long cloudId) {
        SQLiteDatabase d = getReadableDatabase();
        // No deleted filter, so a trashed course with that cloud id is still returned with its
        // statistics.
        Cursor c = d.rawQuery("SELECT * FROM course WHERE cloud_id=? LIMIT 1",
                new String[]{String.valueOf(cloudId)});
        Course cc = null;
        if (c.moveToFirst()) {
            cc = readCourse(c);
            fillCourseStat(d, cc);
        }
        c.close();
        return cc;
    }

    /**
     * Writes date, status, remark and times by lesson id but leaves t_sync alone, so a status
     * changed here is not re-queued for upload the way lessonSetStatus re-queues it.
     */
    public void lessonUpdate(Lesson l) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", l.date);
        cv.put("status", l.status);
        cv.put("remark", l.remark);
        cv.put("t_start", l.tStart);
        cv.put("t_end", l.tEnd);
        d.update("lesson", cv, "id=?", new String[]{String.valueOf(l.id)});
    }

    /** 设置课时状态。已是目标状态返回 false。 */
    public boolean lessonSetStatus(long lessonId, int status) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("t_sync", 0);   // 状态变了: 下次同步重新上报
        // The status<>? condition makes a repeat call a no-op: n is 0, t_sync stays as it was and
        // false is returned; false also results when the id does not exist.
        int n = d.update("lesson", cv, "id=? AND status<>?",
                new String[]{String.valueOf(lessonId), String.valueOf(status)});
        return n > 0;
    }

    /**
     * 新增 n 节待上课（按周期）。
     * 从 start 当天起逐日查找，落在 weekdays 中的日期各排一节，序号从 startSeq 递增。
     */
    public void addLessons(long cid, int startSeq, Calendar start,
                           Set<Integer> weekdays, int n) {
        // Without the empty-weekdays guard the day loop below would never find a match and never
        // end.
        if (n <= 0 || weekdays.isEmpty()) return;
        SQLiteDatabase d = getWritableDatabase();
        // The start Calendar is cloned so the caller's date is not advanced.
        Calendar cal = (Calendar) start.clone();
        int made = 0;
        while (made < n) {
            // Each day is tested and at most one lesson is made per day. With n=3, startSeq=5, a
            // Monday start and weekdays holding DateUtil.weekdayCn's values for Monday and
            // Wednesday, this makes seq 5 on that Monday, 6 on Wednesday and 7 on the following
            // Monday.
            if (weekdays.contains(DateUtil.weekdayCn(cal))) {
                ContentValues cv = new ContentValues();
                cv.put("cid", cid);
                cv.put("seq", startSeq + made);
                cv.put("date", DateUtil.ymd(cal));
                cv.put("status", Lesson.PENDING);
                cv.put("remark", "");
                cv.put("cloud_id", 0);
                cv.put("t_start", "");
                cv.put("t_end", "");
                d.insert("lesson", null, cv);
                made++;
            }
            cal.add(Calendar.DATE, 1);
        }
    }

    public String lastLessonDate(long cid) {
        // Dates compare as text; returns null when the course has no lessons.
        Cursor c = getReadableDatabase().rawQuery("SELECT date FROM lesson WHERE cid=? ORDER BY date DESC LIMIT 1",
                new String[]{String.valueOf(cid)});
        String d = null;
        if (c.moveToFirst()) d = c.getString(0);
        c.close();
        return d;
    }

    public int lessonCountAll(long cid) {
        // Counts lessons of every status, unlike the per-status counts behind done and leave.
        return countStatusAll(getReadableDatabase(), cid);
    }

    private int countStatusAll(SQLiteDatabase d, long cid) {
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM lesson WHERE cid=?", new String[]{String.valueOf(cid)});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /** 删除该课程所有待上课。 */
    public void lessonDeletePending(long cid) {
        // Only status=0 rows are removed; lessons already marked done or on leave are kept.
        getWritableDatabase().delete("lesson", "cid=? AND status=0", new String[]{String.valueOf(cid)});
    }

    /**
     * Pairs one lesson row with the course it belongs to for the day views.
     */
    public static class TodayLesson {
        public Course c;
        public Lesson l;
    }

    /** 今日待上 */
    public List<TodayLesson> todayLessons(String today) {
        return dayLessons(today, true);
    }

    /** 某天全部课时（含已上/请假） */
    public List<TodayLesson> dayLessons(String date) {
        return dayLessons(date, false);
    }

    /**
     * todayOnly adds status=0 so only pending sessions are listed; either way archived and trashed
     * courses are excluded and rows are ordered by the course start time, then course id.
     */
    private List<TodayLesson> dayLessons(String date, boolean todayOnly) {
        List<TodayLesson> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT l.id,l.cid,l.seq,l.date,l.status,l.remark,l.cloud_id,l.t_start,l.t_end,l.t_sync,"
                        + "c.id,c.name,c.total,c.weekdays,c.t_start,c.t_end,c.remark,c.archived,c.created,c.student"
                        + " FROM lesson l JOIN course c ON l.cid=c.id WHERE l.date=?"
                        + (todayOnly ? " AND l.status=0" : "")
                        + " AND c.archived=0 AND c.deleted=0"
                        + " ORDER BY c.t_start ASC, c.id ASC",
                new String[]{date});
        // The cursor is closed in finally, so a read error does not leave it open.
        try {
            while (c.moveToNext()) {
                TodayLesson t = new TodayLesson();
                t.l = new Lesson();
                t.l.id = c.getLong(0);
                t.l.cid = c.getLong(1);
                t.l.seq = c.getInt(2);
                t.l.date = c.getString(3);
                t.l.status = c.getInt(4);
                t.l.remark = c.getString(5);
                t.l.cloudId = c.getLong(6);
                t.l.tStart = c.getString(7);
                t.l.tEnd = c.getString(8);
                // Lesson columns fill indexes 0 to 9, so the course block starts at 10; index 9
                // (t_sync) is not copied into the lesson here.
                t.c = readCourse(c, 10);
                out.add(t);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Positional reader for the ten course columns of the join; ownerRole and cloudId are not set
     * by it.
     */
    private Course readCourse(Cursor c, int o) {
        Course cc = new Course();
        cc.id = c.getLong(o);
        cc.name = c.getString(o + 1);
        cc.total = c.getInt(o + 2);
        cc.weekdays = c.getString(o + 3);
        cc.tStart = c.getString(o + 4);
        cc.tEnd = c.getString(o + 5);
        cc.remark = c.getString(o + 6);
        cc.archived = c.getInt(o + 7) != 0;
        cc.created = c.getLong(o + 8);
        cc.student = c.getString(o + 9);
        return cc;
    }

    // === trash（统一回收：笔记 + 课表）===
    public static class TrashItem {
        public static final int NOTE = 0;
        public static final int COURSE = 1;
        public long id;
        /**
         * type is NOTE or COURSE and decides whether trashRestore and trashPurge act on the note
         * or course tables.
         */
        public int type;
        public String title = "";
        public String sub = "";
        public long time;
    }

    public List<TrashItem> trashItems() {
        List<TrashItem> out = new ArrayList<>();
        SQLiteDatabase d = getReadableDatabase();
        // Notes are listed first, newest edit first, then courses, newest creation first; the two
        // groups are not merged by time.
        Cursor c = d.rawQuery("SELECT id,title,content,updated FROM note WHERE deleted=1 ORDER BY updated DESC", null);
        while (c.moveToNext()) {
            TrashItem it = new TrashItem();
            it.type = TrashItem.NOTE;
            it.id = c.getLong(0);
            it.title = c.getString(1);
            it.sub = c.getString(2);
            it.time = c.getLong(3);
            out.add(it);
        }
        c.close();
        c = d.rawQuery("SELECT id,name,student,total,created FROM course WHERE deleted=1 ORDER BY created DESC", null);
        while (c.moveToNext()) {
            TrashItem it = new TrashItem();
            it.type = TrashItem.COURSE;
            it.id = c.getLong(0);
            String name = c.getString(1);
            String stu = c.getString(2);
            // A course title is "student · name" when a student is set, otherwise just the name.
            it.title = stu.isEmpty() ? name : stu + " · " + name;
            it.sub = "共 " + c.getInt(3) + " 节的课程包";
            it.time = c.getLong(4);
            out.add(it);
        }
        c.close();
        return out;
    }

    public void trashRestore(TrashItem t) {
        // Any type other than NOTE is handled as a course.
        if (t.type == TrashItem.NOTE) noteRestore(t.id);
        else courseRestore(t.id);
    }

    public void trashPurge(TrashItem t) {
        if (t.type == TrashItem.NOTE) notePurge(t.id);
        else coursePurge(t.id);
    }

    public void trashEmpty() {
        SQLiteDatabase d = getWritableDatabase();
        d.execSQL("DELETE FROM note WHERE deleted=1");
        // Lessons must be deleted before the courses, because this subquery finds them through the
        // still-present deleted=1 course rows.
        d.execSQL("DELETE FROM lesson WHERE cid IN (SELECT id FROM course WHERE deleted=1)");
        d.execSQL("DELETE FROM course WHERE deleted=1");
    }

    // === user（本地账户）===
    public long register(String account, String password, String nickname, int synced) {
        SQLiteDatabase d = getWritableDatabase();
        // Returns -1 when the account already exists; otherwise the result of insert, the new row
        // id.
        Cursor c = d.rawQuery("SELECT id FROM user WHERE account=?", new String[]{account});
        boolean exists = c.moveToFirst();
        c.close();
        if (exists) return -1;
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("password", password);
        cv.put("nickname", nickname);
        cv.put("created", System.currentTimeMillis());
        // synced=0 puts the account in usersUnsynced until markUserSynced sets it to 1.
        cv.put("synced", synced);
        return d.insert("user", null, cv);
    }

    /** 未同步的本地账户 */
    public List<User> usersUnsynced() {
        List<User> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,account,password,nickname FROM user WHERE synced=0 ORDER BY id ASC", null);
        while (c.moveToNext()) {
            User u = new User();
            u.id = c.getLong(0);
            u.account = c.getString(1);
            u.password = c.getString(2);
            u.nickname = c.getString(3);
            out.add(u);
        }
        c.close();
        return out;
    }

    /**
     * Intended to follow a successful upload of an account taken from usersUnsynced.
     */
    public void markUserSynced(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("synced", 1);
        d.update("user", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** 本地有改动（status!=0）且关联云端但还没同步过状态的课时 */
    public List<Lesson> lessonsUnsyncedStatus() {
        List<Lesson> out = new ArrayList<>();
        // Selects lessons whose status is not 0, that are linked to the server, not yet reported
        // and belong to a course outside the trash, oldest row first.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT l.id,l.cid,l.seq,l.date,l.status,l.remark,l.cloud_id,l.t_start,l.t_end,l.t_sync"
                        + " FROM lesson l JOIN course c ON l.cid=c.id"
                        + " WHERE l.status<>0 AND l.cloud_id>0 AND l.t_sync=0 AND c.deleted=0"
                        + " ORDER BY l.id ASC", null);
        while (c.moveToNext()) out.add(readLesson(c, 0));
        c.close();
        return out;
    }

    /**
     * Sets t_sync=1 so the lesson leaves lessonsUnsyncedStatus until lessonSetStatus changes its
     * status again.
     */
    public void markLessonSynced(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("t_sync", 1);
        d.update("lesson", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public User login(String account, String password) {
        // Both account and password must match exactly; returns null otherwise, and the returned
        // User has no password filled in.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,account,nickname FROM user WHERE account=? AND password=?",
                new String[]{account, password});
        User u = null;
        if (c.moveToFirst()) {
            u = new User();
            u.id = c.getLong(0);
            u.account = c.getString(1);
            u.nickname = c.getString(2);
        }
        c.close();
        return u;
    }

    public User user(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id,account,nickname FROM user WHERE id=?", new String[]{String.valueOf(id)});
        User u = null;
        if (c.moveToFirst()) {
            u = new User();
            u.id = c.getLong(0);
            u.account = c.getString(1);
            u.nickname = c.getString(2);
        }
        c.close();
        return u;
    }

    public void updateNickname(String account, String name) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("nickname", name);
        // Keyed by account, not row id.
        d.update("user", cv, "account=?", new String[]{account});
    }

    public boolean changePassword(String account, String oldPwd, String newPwd) {
        SQLiteDatabase d = getWritableDatabase();
        // Returns false when the account does not exist or the stored password differs from
        // oldPwd; only then is the new one written.
        Cursor c = d.rawQuery("SELECT password FROM user WHERE account=?", new String[]{account});
        boolean ok = false;
        if (c.moveToFirst() && oldPwd.equals(c.getString(0))) {
            ContentValues cv = new ContentValues();
            cv.put("password", newPwd);
            d.update("user", cv, "account=?", new String[]{account});
            ok = true;
        }
        c.close();
        return ok;
    }

    public void addLoginLog(String account, String device) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("device", device);
        cv.put("time", System.currentTimeMillis());
        d.insert("login_log", null, cv);
    }

    public List<String> loginLogs() {
        List<String> out = new ArrayList<>();
        // Only the 20 newest entries are formatted; older rows stay in the table until
        // clearLoginLogs.
        Cursor c = getReadableDatabase().rawQuery("SELECT account,device,time FROM login_log ORDER BY time DESC LIMIT 20", null);
        while (c.moveToNext()) {
            // Each entry is "account · device", a line break, then the time as formatted by
            // DateUtil.hm.
            out.add(c.getString(0) + " · " + c.getString(1) + "\n" + DateUtil.hm(c.getLong(2)));
        }
        c.close();
        return out;
    }

    public void clearLoginLogs() {
        getWritableDatabase().delete("login_log", null, null);
    }
}
