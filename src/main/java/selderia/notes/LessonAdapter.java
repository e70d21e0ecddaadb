/*
 * Renders Lesson records as rows with sequence number, date with weekday, time span, a colored
 * status chip and an optional remark. Row taps are reported through Listener.
 */
package selderia.notes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.VH> {

    public interface Listener { void onClick(Lesson lesson); }

    /**
     * Holds the caller's own list rather than a copy, so a caller that changes it must notify the
     * adapter.
     */
    private final List<Lesson> data;
    private final Listener cb;

    public LessonAdapter(List<Lesson> data, Listener cb) {
        this.data = data; this.cb = cb;
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson, parent, false));
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Lesson l = data.get(pos);
        h.tvSeq.setText(String.format(Locale.CHINA, "第 %d 节", l.seq));
        // The time range is appended only when both ends are set.
        String time = (!l.tStart.isEmpty() && !l.tEnd.isEmpty())
            ? " · " + l.tStart + "~" + l.tEnd : "";
        h.tvDate.setText(DateUtil.mdWeek(l.date) + time);

        int color; String text;
        // Any status other than DONE or LEAVE, including unknown values, is shown as pending.
        if (l.status == Lesson.DONE) { color = R.color.chip_done; text = "已上"; }
        else if (l.status == Lesson.LEAVE) { color = R.color.chip_leave; text = "请假"; }
        else { color = R.color.chip_pending; text = "待上"; }
        h.tvStatus.setText(text);
        // mutate gives this row's background its own state, so tinting one row does not recolor
        // others that share the drawable.
        h.tvStatus.getBackground().mutate().setTint(ContextCompat.getColor(h.tvStatus.getContext(), color));

        if (l.remark.isEmpty()) h.tvRemark.setVisibility(View.GONE);
        else { h.tvRemark.setVisibility(View.VISIBLE); h.tvRemark.setText(l.remark); }

        // The listener is set on every bind, so a recycled row reports the lesson now bound to it.
        h.itemView.setOnClickListener(v -> cb.onClick(l));
    }

    @Override public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvSeq, tvDate, tvStatus, tvRemark;
        VH(View v) {
            super(v);
            tvSeq = v.findViewById(R.id.tv_seq);
            tvDate = v.findViewById(R.id.tv_date);
            tvStatus = v.findViewById(R.id.tv_status);
            tvRemark = v.findViewById(R.id.tv_remark);
        }
    }
}
