/*
 * Shows the lessons of one course, chosen by the id passed in the launching intent. The user can
 * change a lesson's status or remark, open the course editor, and regenerate the pending lessons.
 * reload is the single redraw point. It rereads the course and its lessons from Db on each
 * onResume and after each edit, and closes the screen once the course no longer exists. A status
 * change that Db reports as applied is also reported to Cloud and followed by a full sync.
 */
package selderia.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 课程详情：课节列表，改状态 / 备注，编辑课程，重排未上课 */
public class CourseDetailActivity extends AppCompatActivity implements LessonAdapter.Listener {
    /**
     * The course id read from the "id" extra; it falls back to 0 when the extra is missing.
     */
    private long id;
    private Course course;
    private final List<Lesson> data = new ArrayList<>();
    private LessonAdapter adapter;

    /**
     * The extra key "id" must match the one onCreate reads back.
     */
    public static void start(Context c, long id) {
        Intent it = new Intent(c, CourseDetailActivity.class);
        it.putExtra("id", id);
        c.startActivity(it);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The theme is set before setContentView, so the inflated views take the teacher or
        // student style.
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_course_detail);
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        id = getIntent().getLongExtra("id", 0);
        RecyclerView rv = findViewById(R.id.rv_lessons);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LessonAdapter(data, this);
        rv.setAdapter(adapter);
        // Editing happens in another activity. When that activity returns, onResume calls reload,
        // so the changes appear here.
        findViewById(R.id.btn_edit).setOnClickListener(v -> CourseEditActivity.start(this, id));
        findViewById(R.id.btn_reorder).setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle("重排未上课?")
                .setMessage("删除全部待上课程，从今天起按现在的常规上课日重新排布")
                .setPositiveButton("重排", (d, w) -> reorder())
                .setNegativeButton("取消", null).show());
    }

    @Override protected void onResume() { super.onResume(); reload(); }

    private void reload() {
        course = Db.get(this).course(id);
        // If the course is gone, for example deleted from the editor, the screen closes instead of
        // showing stale data.
        if (course == null) { finish(); return; }
        ((MaterialToolbar) findViewById(R.id.toolbar)).setTitle(course.name);
        ((TextView) findViewById(R.id.tv_sched)).setText("常规: " + course.weekdaysCn() + " " + course.timeRange());
        ((TextView) findViewById(R.id.tv_stat)).setText(String.format(Locale.CHINA,
                "已上 %d · 请假 %d · 共 %d 节", course.done, course.leave, course.total));
        // The adapter holds this same list, so it is refilled in place and then notified.
        data.clear();
        data.addAll(Db.get(this).lessons(id));
        adapter.notifyDataSetChanged();
        findViewById(R.id.tv_empty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public void onClick(Lesson l) {
        new MaterialAlertDialogBuilder(this).setTitle("第" + l.seq + "节 · " + DateUtil.mdWeek(l.date))
                .setItems(new String[]{"待上", "已上", "请假", "备注"}, (d, w) -> {
                    // List positions 0 to 2 are passed straight to lessonSetStatus as the status
                    // code; position 3 opens the remark editor instead.
                    if (w == 3) { editRemark(l); return; }
                    // Cloud is told and a sync runs only when Db reports that the status was
                    // applied; reload runs in either case.
                    if (Db.get(this).lessonSetStatus(l.id, w)) {
                        Cloud.reportLessonStatus(this, l, w);
                        SyncManager.syncAll(this);
                    }
                    reload();
                }).show();
    }

    private void editRemark(Lesson l) {
        EditText et = new EditText(this);
        et.setText(l.remark);
        new MaterialAlertDialogBuilder(this).setTitle("备注").setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    // The remark is stored trimmed, and an empty remark is allowed.
                    l.remark = et.getText().toString().trim();
                    Db.get(this).lessonUpdate(l);
                    reload();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 删掉待上课，按当前常规上课日从今天起补排欠下的节数 */
    private void reorder() {
        // Deletes the pending lessons, counts the lessons that remain, then adds total minus that
        // count new lessons. They are numbered from count plus 1 and placed on the course weekdays
        // starting today. Example: with total 20 and 8 lessons kept, 12 lessons numbered 9 to 20
        // are added.
        Db db = Db.get(this);
        db.lessonDeletePending(id);
        // The count must come after the delete so that it covers only the lessons that stay.
        int kept = db.lessonCountAll(id);
        db.addLessons(id, kept + 1, Calendar.getInstance(), course.weekdaySet(), course.total - kept);
        SyncManager.syncAll(this);
        // The toast shows the count clamped at 0, for the case where more lessons were kept than
        // the course total.
        Toast.makeText(this, "已重排 " + Math.max(course.total - kept, 0) + " 节", Toast.LENGTH_SHORT).show();
        reload();
    }
}
