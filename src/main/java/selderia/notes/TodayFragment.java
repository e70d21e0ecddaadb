/*
 * Shows one day's lessons and lets the user mark each as done or on leave, reset it to pending, or
 * edit its remark. The shown day is kept in the mutable Calendar `day`. The prev/next buttons
 * shift it by one day, and each shift, resume or external forceRefresh reloads the shared `data`
 * list from Db and redraws. TodayAdapter holds that same list instance and reports row actions
 * back through its Listener callbacks. Those callbacks write to Db and then call refresh, so the
 * screen always reflects the stored state.
 */
package selderia.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 今日上课视图: 消课 / 请假 / 恢复为待上 / 备注 */
public class TodayFragment extends Fragment implements TodayAdapter.Listener, Refreshable {
    /**
     * Day being shown; it starts at the current moment and is changed in place by shift, so the
     * choice survives resumes for as long as the fragment instance lives.
     */
    private Calendar day = Calendar.getInstance();
    /**
     * Shared by reference with the adapter; refresh clears and refills it instead of replacing it
     * so the adapter keeps seeing the current rows.
     */
    private final List<Db.TodayLesson> data = new ArrayList<>();
    private TodayAdapter adapter;
    private TextView tvDay;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_today, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        tvDay = v.findViewById(R.id.tv_day);
        RecyclerView rv = v.findViewById(R.id.rv_today);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The teacher flag is read once here and handed to the adapter, so the adapter only sees a
        // role change after the view is recreated.
        adapter = new TodayAdapter(data, Pref.isTeacher(requireContext()), this);
        rv.setAdapter(adapter);
        v.findViewById(R.id.btn_prev_day).setOnClickListener(x -> shift(-1));
        v.findViewById(R.id.btn_next_day).setOnClickListener(x -> shift(1));
    }

    /**
     * Calendar.add rolls over month and year boundaries, e.g. shifting back from the 1st lands on
     * the last day of the previous month.
     */
    private void shift(int d) { day.add(Calendar.DATE, d); refresh(); }

    @Override
    public void onResume() { super.onResume(); refresh(); }

    @Override
    public void forceRefresh() { if (!isAdded()) return; refresh(); }

    private void refresh() {
        // With no view yet, or one already destroyed, tvDay and the list views are unusable, so
        // nothing is loaded.
        if (getView() == null) return;
        String ymd = DateUtil.ymd(day);
        String todayStr = DateUtil.today();
        // The "today" prefix appears only when the two date strings match exactly, so both must
        // come from DateUtil in the same format.
        tvDay.setText(ymd.equals(todayStr)
                ? "今天 · " + DateUtil.mdWeek(ymd) : DateUtil.mdWeek(ymd));
        data.clear();
        data.addAll(Db.get(requireContext()).dayLessons(ymd));
        // Whole-list notify because the entire content was replaced.
        if (adapter != null) adapter.notifyDataSetChanged();
        boolean empty = data.isEmpty();
        getView().findViewById(R.id.tv_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.rv_today).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void applyStatus(Db.TodayLesson tl, int status, String label) {
        // Only a real change to the stored row goes on to the cloud report and sync; an unchanged
        // status shows a toast and reloads so the row matches the database.
        boolean changed = Db.get(requireContext()).lessonSetStatus(tl.l.id, status);
        if (!changed) {
            // 状态没变化 = 该节课已在其他入口操作过, 不推云端
            Toast.makeText(requireContext(), "该节课状态未变化, 可能已在其他页面操作过", Toast.LENGTH_SHORT).show();
            refresh();
            return;
        }
        // 上报云端并同步
        Cloud.reportLessonStatus(requireContext(), tl.l, status);
        SyncManager.syncAll(requireContext());
        // The course is re-read after the write so the toast counts include this lesson; if no
        // course is found, the remaining-count part is left empty.
        Course c = Db.get(requireContext()).course(tl.c.id);
        // Remaining is clamped at zero, e.g. total 10 with done 12 shows 0 / 10.
        String remain = c == null ? ""
                : String.format(Locale.CHINA, "，剩 %d / %d 节",
                        Math.max(c.total - c.done, 0), c.total);
        // The student name is prefixed only for teachers and only when one is set.
        String stu = Pref.isTeacher(requireContext()) && !tl.c.student.isEmpty()
                ? tl.c.student + " " : "";
        Toast.makeText(requireContext(), label + "：" + stu + tl.c.name
                + " 第" + tl.l.seq + "节" + remain, Toast.LENGTH_SHORT).show();
        refresh();
    }

    @Override public void onConsume(Db.TodayLesson tl) { applyStatus(tl, Lesson.DONE, "已消课"); }
    @Override public void onLeave(Db.TodayLesson tl) { applyStatus(tl, Lesson.LEAVE, "已请假"); }

    @Override
    public void onLongClick(Db.TodayLesson tl) {
        // A pending lesson has nothing to reset, so both menu entries lead to the remark editor;
        // for any other status entry 0 resets it to pending.
        boolean unmarked = tl.l.status == Lesson.PENDING;
        String[] items = unmarked
                ? new String[]{"改备注", "改备注"}
                : new String[]{"恢复为待上", "改备注"};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("第" + tl.l.seq + "节 · " + tl.c.name)
                .setItems(items, (dlg, which) -> {
                    if (which == 0 && !unmarked) {
                        tl.l.status = Lesson.PENDING;
                        Db.get(requireContext()).lessonUpdate(tl.l);
                        refresh();
                    } else {
                        editRemark(tl);
                    }
                }).show();
    }

    private void editRemark(Db.TodayLesson tl) {
        EditText et = new EditText(requireContext());
        et.setText(tl.l.remark);
        et.setHint("如: 国庆放假老师调课 / 与老师约了补课");
        new MaterialAlertDialogBuilder(requireContext()).setTitle("备注").setView(et)
                .setPositiveButton("保存", (d, i) -> {
                    // Surrounding whitespace is trimmed, so an all-blank entry is saved as an
                    // empty remark.
                    tl.l.remark = et.getText().toString().trim();
                    Db.get(requireContext()).lessonUpdate(tl.l);
                    refresh();
                })
                .setNegativeButton("取消", null).show();
    }
}
