/*
 * Binds today's lessons into rows showing course, lesson number, time range and remark. Pending
 * lessons get consume and leave buttons; other lessons get a colored status label. Taps and long
 * presses are passed to the Listener with the row's Db.TodayLesson, and the adapter changes no
 * data itself.
 */
package selderia.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Locale;

public class TodayAdapter extends RecyclerView.Adapter<TodayAdapter.VH> {

    public interface Listener {
        void onLongClick(Db.TodayLesson tl);
        void onConsume(Db.TodayLesson tl);
        void onLeave(Db.TodayLesson tl);
    }

    /**
     * Held by reference, not copied; the owner must notify the adapter after changing the list.
     */
    private final List<Db.TodayLesson> data;
    private final Listener cb;
    private final boolean teacher;

    public TodayAdapter(List<Db.TodayLesson> data, boolean teacher, Listener cb) {
        this.data = data; this.teacher = teacher; this.cb = cb;
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvInfo, tvSub, tvDone;
        MaterialButton btnConsume, btnLeave;
        VH(View v) {
            super(v);
            tvInfo = v.findViewById(R.id.tv_info);
            tvSub  = v.findViewById(R.id.tv_sub);
            tvDone = v.findViewById(R.id.tv_done);
            btnConsume = v.findViewById(R.id.btn_consume);
            btnLeave   = v.findViewById(R.id.btn_leave);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup p, int t) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_today_lesson, p, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int i) {
        Db.TodayLesson tl = data.get(i);
        // 主行: 教师版 "学员 · 课程"  / 学生版 "课程"
        String who = (teacher && !tl.c.student.isEmpty()) ? (tl.c.student + " · ") : "";
        // Lesson times override course times when set. Example: student S, course C, lesson 2,
        // empty lesson times and course times 09:00–11:00 give "S · C · 第2节 09:00 ~ 11:00".
        h.tvInfo.setText(String.format(Locale.CHINA, "%s · 第%d节 %s ~ %s", who + tl.c.name,
            tl.l.seq, (tl.l.tStart.isEmpty()? tl.c.tStart: tl.l.tStart),
            (tl.l.tEnd.isEmpty()? tl.c.tEnd: tl.l.tEnd)));
        // Visibility is set in both branches because a recycled holder keeps the previous row's
        // state.
        if (tl.l.remark.isEmpty()) {
            h.tvSub.setVisibility(View.GONE);
        } else {
            h.tvSub.setVisibility(View.VISIBLE);
            h.tvSub.setText("备注: " + tl.l.remark);
        }

        // 显示状态：未消课 → 显示「消课 / 请假」按钮；已消课/已请假 → 显示状态文字
        Context ctx = h.tvDone.getContext();
        // Any status other than PENDING or DONE is shown as leave.
        if (tl.l.status == Lesson.PENDING) {
            h.tvDone.setVisibility(View.GONE);
            h.btnConsume.setVisibility(View.VISIBLE);
            h.btnLeave.setVisibility(View.VISIBLE);
        } else {
            h.btnConsume.setVisibility(View.GONE);
            h.btnLeave.setVisibility(View.GONE);
            h.tvDone.setVisibility(View.VISIBLE);
            if (tl.l.status == Lesson.DONE) {
                h.tvDone.setText("已消课 ✓");
                h.tvDone.setTextColor(ContextCompat.getColor(ctx, R.color.chip_done));
            } else {
                h.tvDone.setText("已请假");
                h.tvDone.setTextColor(ContextCompat.getColor(ctx, R.color.chip_leave));
            }
        }

        // Listeners are rebound on every bind so that a recycled holder acts on its current
        // lesson.
        h.btnConsume.setOnClickListener(v -> cb.onConsume(tl));
        h.btnLeave.setOnClickListener(v -> cb.onLeave(tl));
        // Returning true marks the long press as handled.
        h.itemView.setOnLongClickListener(v -> { cb.onLongClick(tl); return true; });
    }

    @Override public int getItemCount() { return data.size(); }
}
