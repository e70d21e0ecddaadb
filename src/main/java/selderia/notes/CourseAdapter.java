/*
 * Binds each Course in the list to one RecyclerView row showing its name, schedule, status chip,
 * progress, next lesson and remark. The teacher flag chooses the mode. Teachers see the student's
 * name and, for courses found in cloudMap, a course code and member count whose tap calls
 * onMembersClick. Other users see a source chip, with taught and confirmed counts added when the
 * course is in joinedMap. Both maps are optional, and a null map or missing key falls back to
 * plain text.
 */
package selderia.notes;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.VH> {
    public interface Listener {
        void onClick(Course c);
        void onLongClick(Course c);
        void onMembersClick(Course c, String code, long cloudId);
    }
    private final List<Course> data;
    private final Listener listener;
    private final boolean teacher;
    /**
     * Keyed by Course.cloudId; only read in teacher mode.
     */
    private HashMap<Long, Cloud.TeacherCourse> cloudMap;
    /**
     * Keyed by Course.cloudId; only read outside teacher mode.
     */
    private HashMap<Long, Cloud.JoinedCourse> joinedMap;

    public CourseAdapter(List<Course> data, boolean teacher, Listener listener) {
        this.data = data; this.teacher = teacher; this.listener = listener;
    }
    /**
     * Only stores the reference; rows already bound keep their old text until they are bound
     * again.
     */
    public void setCloudMap(HashMap<Long, Cloud.TeacherCourse> m) { this.cloudMap = m; }
    public void setJoinedMap(HashMap<Long, Cloud.JoinedCourse> m) { this.joinedMap = m; }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Course c = data.get(pos);
        // In teacher mode with a student set, the name reads e.g. "Ana · Piano"; otherwise just
        // the course name.
        h.tvName.setText(teacher && !c.student.isEmpty() ? c.student + " · " + c.name : c.name);
        h.tvSched.setText(c.weekdaysCn() + " " + c.timeRange());

        // 状态徽章
        int color; String st;
        // Archived is checked first, so an archived course shows that chip even if it has also
        // finished.
        if (c.archived) { st = "已归档"; color = ContextCompat.getColor(h.tvStatus.getContext(), R.color.chip_pending); }
        else if (c.finished()) { st = "已结课"; color = ContextCompat.getColor(h.tvStatus.getContext(), R.color.chip_done); }
        else { st = "进行中"; color = MaterialColors.getColor(h.tvStatus, com.google.android.material.R.attr.colorPrimary); }
        h.tvStatus.setText(st);
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // rows sharing the background resource.
        Drawable bg = h.tvStatus.getBackground().mutate();
        bg.setTint(color);

        // 常规上课时间
        String timeTxt = "常规: " + c.weekdaysCn() + " " + c.timeRange();
        // 进度
        String stat = String.format(Locale.CHINA, "已上 %d · 请假 %d · 共 %d 节", c.done, c.leave, c.total);
        // 来源徽章：老师的课 / 自建
        boolean fromCloud = !teacher && c.cloudId > 0 && joinedMap != null && joinedMap.containsKey(c.cloudId);
        // Needs non-teacher mode, a positive cloudId, and a joinedMap that holds that id.
        if (fromCloud) {
            Cloud.JoinedCourse jc = joinedMap.get(c.cloudId);
            int taught = 0, confirmed = 0;
            // The two counts are independent. With three lessons, one taught and confirmed and one
            // only confirmed, this gives "1/3" taught and 2 confirmed.
            for (Cloud.CloudLesson ln : jc.lessons) { if (ln.tStatus==1) taught++; if (ln.confirmed) confirmed++; }
            h.tvSource.setVisibility(View.VISIBLE);
            h.tvSource.setText("老师的课");
            h.tvSource.getBackground().mutate().setTint(
                    ContextCompat.getColor(h.tvSource.getContext(), R.color.chip_pending));
            stat = stat + String.format(Locale.CHINA, " · 老师已授 %d/%d · 已确认 %d", taught, jc.lessons.size(), confirmed);
        } else if (!teacher) {
            h.tvSource.setVisibility(View.VISIBLE);
            h.tvSource.setText("自建");
            h.tvSource.getBackground().mutate().setTint(
                    ContextCompat.getColor(h.tvSource.getContext(), R.color.chip_done));
        } else {
            h.tvSource.setVisibility(View.GONE);
        }
        // Teacher-side counterpart of fromCloud, looked up in cloudMap instead.
        boolean publishedByTeacher = teacher && c.cloudId > 0 && cloudMap != null && cloudMap.containsKey(c.cloudId);
        if (publishedByTeacher) {
            Cloud.TeacherCourse tc = cloudMap.get(c.cloudId);
            timeTxt = "课码 " + tc.code + "（点击复制发学生） · 学员 " + tc.members + " 人（点此查看名单） · "
                    + c.weekdaysCn() + " " + c.timeRange();
            // The lambda captures this row's course and code, so it is set again on every bind.
            h.tvTime.setOnClickListener(v -> listener.onMembersClick(c, tc.code, tc.id));
        } else {
            // Rows are recycled, so the handler is cleared here; otherwise a reused row could open
            // another course's member list.
            h.tvTime.setOnClickListener(null);
        }
        h.tvTime.setText(timeTxt);
        // The max is kept at least 1, so a course with total 0 still gets a valid, empty bar.
        h.progress.setMax(Math.max(c.total, 1));
        h.progress.setProgress(c.done);

        h.tvStat.setText(stat);

        // A pending next date takes precedence over the finished message.
        if (!c.nextDate.isEmpty()) {
            h.tvNext.setVisibility(View.VISIBLE);
            h.tvNext.setText(String.format(Locale.CHINA, "下次: 第%d节 %s", c.nextSeq, DateUtil.mdWeek(c.nextDate)));
        } else if (c.finished()) {
            h.tvNext.setVisibility(View.VISIBLE);
            h.tvNext.setText("本期课程已上完");
        } else h.tvNext.setVisibility(View.GONE);

        if (c.remark.isEmpty()) h.tvRemark.setVisibility(View.GONE);
        else { h.tvRemark.setVisibility(View.VISIBLE); h.tvRemark.setText(c.remark); }

        // Both handlers are set on every bind so they always refer to the course now shown in this
        // reused view.
        h.itemView.setOnClickListener(v -> listener.onClick(c));
        h.itemView.setOnLongClickListener(v -> { listener.onLongClick(c); return true; });
    }

    @Override public int getItemCount() { return data.size(); }

    /**
     * Looks up each child view once per inflated row, so binding does no further view searches.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvSched, tvStatus, tvTime, tvStat, tvNext, tvRemark, tvSource;
        LinearProgressIndicator progress;
        VH(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
            tvSched = v.findViewById(R.id.tv_sched);
            tvStatus = v.findViewById(R.id.tv_status);
            tvTime = v.findViewById(R.id.tv_time);
            tvStat = v.findViewById(R.id.tv_stat);
            tvNext = v.findViewById(R.id.tv_next);
            tvRemark = v.findViewById(R.id.tv_remark);
            tvSource = v.findViewById(R.id.tv_source);
            progress = v.findViewById(R.id.progress);
        }
    }
}
