/*
 * Screen that creates a course, or edits one, and keeps its lesson schedule in step with the
 * total. onCreate requires a login and builds seven weekday chips. When the intent carries an id
 * above zero that loads from Db, it fills the form from that course. doSave checks the form and
 * saves the course. It then adds or trims lessons, depending on whether the course is new and how
 * the total changed, and calls SyncManager.syncAll before closing.
 */
package selderia.notes;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Calendar;
import java.util.Locale;

public class CourseEditActivity extends AppCompatActivity {
    private Course course;
    private long courseId;
    private com.google.android.material.textfield.TextInputEditText etName, etTotal, etTStart, etTEnd, etRemark;
    private ChipGroup cgWeekdays;

    /**
     * Pass 0 to open a blank form for a new course; any positive id is looked up in onCreate.
     */
    public static void start(Context c, long cid) {
        Intent it = new Intent(c, CourseEditActivity.class);
        it.putExtra("id", cid);
        c.startActivity(it);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Pref.loggedIn(this)) {
            Toast.makeText(this, "建课请先登录（我的 → 点击登录）", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        // The role theme is set before setContentView so the inflated layout uses it.
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_course_edit);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The save action is added in code rather than from a menu resource, and is always shown
        // in the toolbar.
        MenuItem saveItem = toolbar.getMenu().add("保存");
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveItem.setOnMenuItemClickListener(i -> { doSave(); return true; });

        etName = findViewById(R.id.et_name);
        etTotal = findViewById(R.id.et_total);
        etTStart = findViewById(R.id.et_t_start);
        etTEnd = findViewById(R.id.et_t_end);
        etRemark = findViewById(R.id.et_remark);
        cgWeekdays = findViewById(R.id.cg_weekdays);

        // 周几 Chip
        String[] wk = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        // Each chip's view id is its weekday number, from 1 for Monday to 7 for Sunday. This
        // matches DateUtil.weekdayCn, and both the prefill loop and doSave find chips by these
        // ids.
        for (int i = 1; i <= 7; i++) {
            Chip c = new Chip(new android.view.ContextThemeWrapper(this,
                com.google.android.material.R.style.Widget_Material3_Chip_Filter), null, 0);
            c.setText(wk[i - 1]); c.setId(i); c.setCheckable(true);
            cgWeekdays.addView(c);
        }
        etTStart.setOnClickListener(v -> pickTime(etTStart));
        etTEnd.setOnClickListener(v -> pickTime(etTEnd));

        // An absent extra gives 0, which means a new course. If a positive id does not load,
        // course stays null and saving creates a new course.
        courseId = getIntent().getLongExtra("id", 0);
        if (courseId > 0) {
            course = Db.get(this).course(courseId);
            if (course != null) {
                toolbar.setTitle("编辑课程 / 加课时");
                etName.setText(course.name); etTotal.setText(String.valueOf(course.total));
                etTStart.setText(course.tStart); etTEnd.setText(course.tEnd);
                etRemark.setText(course.remark);
                for (int d : course.weekdaySet()) {
                    Chip c = cgWeekdays.findViewById(d); if (c != null) c.setChecked(true);
                }
                ((android.widget.TextView) findViewById(R.id.tv_tip)).setText("修改总节数会增加/减少排课；改了常规上课日后，可到课程详情点「重排未上课」重新排布未上课程");
            }
        }

        View btnBatch = findViewById(R.id.btn_batch);
        // Batch creation is offered only to teachers starting a new course. The dialog gets finish
        // as its callback, so this screen closes after a batch run.
        if (Pref.isTeacher(this) && courseId == 0) {
            btnBatch.setVisibility(View.VISIBLE);
            btnBatch.setOnClickListener(v -> BatchCourseDialog.show(this, true, this::finish));
        }
    }

    private void pickTime(final com.google.android.material.textfield.TextInputEditText target) {
        // Uses the field's current "HH:mm" value as the picker's start. For example, an empty
        // field makes parseInt throw, so the picker opens at 09:00. If only the minutes fail, the
        // parsed hour is kept with minute 0. The dialog runs in 24-hour mode.
        String cur = target.getText() == null ? "" : target.getText().toString();
        int h = 9, m = 0;
        String[] p = cur.split(":");
        try { h = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); } catch (Exception ignored) {}
        new TimePickerDialog(this, (view, hour, min) -> target.setText(String.format(Locale.CHINA, "%02d:%02d", hour, min)),
            h, m, true).show();
    }

    private void doSave() {
        // Re-reads the stored course instead of trusting the copy loaded in onCreate, so a course
        // finished or archived since the screen opened is refused.
        if (course != null && course.id > 0) {
            Course fresh = Db.get(this).course(course.id);
            if (fresh != null && (fresh.finished() || fresh.archived)) {
                toast(fresh.finished() ? "课程已结课，不能再编辑修改" : "课程已归档，不能再编辑修改");
                return;
            }
        }
        String name = txt(etName), total = txt(etTotal), tS = txt(etTStart), tE = txt(etTEnd), remark = txt(etRemark);
        if (name.isEmpty()) { toast("请填写课目名称"); return; }
        int t = 0; try { t = Integer.parseInt(total); } catch (Exception ignored) {}
        if (t < 1) { toast("总节数至少 1 节"); return; }
        // Builds a comma list of checked chip ids in Monday-to-Sunday order; for example, Monday
        // and Wednesday checked give "1,3".
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            Chip c = cgWeekdays.findViewById(i);
            if (c != null && c.isChecked()) { if (sb.length() > 0) sb.append(","); sb.append(i); }
        }
        if (sb.length() == 0) { toast("请选择常规上课日"); return; }
        if (tS.isEmpty() || tE.isEmpty()) { toast("请设置上课时间段"); return; }

        Db db = Db.get(this);
        if (course == null) course = new Course();
        course.name = name; course.total = t; course.weekdays = sb.toString();
        course.tStart = tS; course.tEnd = tE; course.remark = remark;
        course.ownerRole = Pref.isTeacher(this) ? "teacher" : "student";
        // Whether this is a create is decided before courseSave, and the id that courseSave
        // returns is used for every lesson call below.
        boolean create = course.id == 0;
        long cid = db.courseSave(course);

        // A new course gets t lessons numbered from 1, dated from today onward.
        if (create) {
            // 从今天起按常规上课日排出 t 节
            db.addLessons(cid, 1, Calendar.getInstance(), course.weekdaySet(), t);
            toast("已按常规上课日排出 " + t + " 节课");
        } else {
            // The count covers lessons of every status. The branches run in order: first growing,
            // then refusing a total below the done count, then trimming. For example, existing 10
            // and t 12 append seq 11 and 12 from the day after the last lesson. Existing 10, done
            // 4 and t 6 delete only the pending lessons with seq 7 to 10, so done or leave lessons
            // beyond 6 stay.
            int existing = db.lessonCountAll(cid);
            if (t > existing) {
                // 从最后一节的下一天起，继续按常规上课日追加
                String last = db.lastLessonDate(cid);
                // With no lessons yet, appending starts today; otherwise it starts the day after
                // the last date.
                Calendar from = last == null ? Calendar.getInstance() : DateUtil.parse(last);
                if (last != null) from.add(Calendar.DATE, 1); // 从最后一节的下一天开始
                int added = t - existing;
                db.addLessons(cid, existing + 1, from, course.weekdaySet(), added);
                toast("已追加 " + added + " 节排期");
            } else if (t < course.done) {
                // This branch is reached only when t does not exceed existing, and course.done
                // comes from the copy loaded in onCreate. The other edits were already written by
                // the courseSave above. This second save only resets total to the current lesson
                // count, then returns without syncing or closing.
                toast("总节数不能小于已上节数(" + course.done + ")"); course.total = existing; db.courseSave(course); return;
            } else if (t < existing) {
                // 缩短：只删未上的尾部课程，保留已上记录
                db.getWritableDatabase().delete("lesson",
                    "cid=? AND status=0 AND seq>?", new String[]{String.valueOf(cid), String.valueOf(t)});
            }
        }
        // Sync runs after every save that gets this far, including a total left equal to existing.
        SyncManager.syncAll(this);
        finish();
    }

    /**
     * Trims whitespace, so a field holding only spaces counts as empty in the checks above.
     */
    private String txt(com.google.android.material.textfield.TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
