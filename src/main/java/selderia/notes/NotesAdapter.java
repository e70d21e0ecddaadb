/*
 * Renders each Note from a list the caller owns into an item_note row and forwards clicks, long
 * clicks and checkbox toggles to a Listener. The adapter keeps the list reference rather than a
 * copy, so the owner changes the list in place and then calls a notify method. onBindViewHolder
 * reads the note at the bound position and resets every view that varies per row, because holders
 * are recycled between notes.
 */
package selderia.notes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.VH> {

    /**
     * Each callback receives the Note instance bound to the row, and onToggleDone receives the
     * checkbox's new checked state as d.
     */
    public interface Listener {
        void onClick(Note n);
        void onLongClick(Note n);
        void onToggleDone(Note n, boolean d);
    }

    private final android.content.Context ctx;
    /**
     * Shared with the creator, so getItemCount and binding read the owner's current contents,
     * which appear on screen only after the owner notifies.
     */
    private final List<Note> data;
    private final Listener cb;

    public NotesAdapter(android.content.Context c, List<Note> d, Listener cb) {
        this.ctx = c; this.data = d; this.cb = cb;
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Note n = data.get(pos);
        h.tvTitle.setText(n.title.isEmpty() ? "(无标题)" : n.title);
        // Strike-through is set or cleared by flipping only that paint flag, so any other flags
        // the recycled view already had are kept.
        h.tvTitle.setTextColor(n.done ? 0xFF999999 : 0xFF1B1B1B);
        h.tvTitle.setPaintFlags(n.done
                ? h.tvTitle.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                : h.tvTitle.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

        // The old listener is detached before setChecked, so binding a recycled row does not fire
        // onToggleDone for the previous note or the current one.
        h.cbDone.setOnCheckedChangeListener(null);
        h.cbDone.setChecked(n.done);
        h.cbDone.setOnCheckedChangeListener((b, c) -> cb.onToggleDone(n, c));

        h.tvContent.setText(n.content);
        h.tvContent.setVisibility(n.content.isEmpty() ? View.GONE : View.VISIBLE);
        h.tvTime.setText(DateUtil.hm(n.updated));
        h.ivPin.setVisibility(n.pinned ? View.VISIBLE : View.GONE);

        // A zero or negative amount hides the field. An io of 1 gets a plus sign and the income
        // color, and any other io gets a minus sign and the expense color. Whole values print
        // without a decimal part, so 12.0 becomes "+¥12" while 12.5 stays "+¥12.5".
        if (n.amount > 0) {
            h.tvAmount.setVisibility(View.VISIBLE);
            boolean inc = n.io == 1;
            h.tvAmount.setText(String.format(Locale.CHINA, "%s¥%s",
                    inc ? "+" : "-",
                    n.amount == Math.floor(n.amount) ? String.valueOf((long) n.amount) : String.valueOf(n.amount)));
            h.tvAmount.setTextColor(ContextCompat.getColor(h.tvAmount.getContext(),
                    inc ? R.color.income : R.color.expense));
        } else {
            h.tvAmount.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> cb.onClick(n));
        // Returning true consumes the long press, so no ordinary click follows it.
        h.itemView.setOnLongClickListener(v -> { cb.onLongClick(n); return true; });
    }

    @Override public int getItemCount() { return data.size(); }

    /**
     * Finds the row's child views once per inflated row, so binding does not repeat findViewById.
     */
    static class VH extends RecyclerView.ViewHolder {
        CheckBox cbDone;
        TextView tvTitle, tvContent, tvTime, tvAmount;
        ImageView ivPin;
        VH(View v) {
            super(v);
            cbDone = v.findViewById(R.id.cb_done);
            tvTitle = v.findViewById(R.id.tv_title);
            tvContent = v.findViewById(R.id.tv_content);
            tvTime = v.findViewById(R.id.tv_time);
            tvAmount = v.findViewById(R.id.tv_amount);
            ivPin = v.findViewById(R.id.iv_pin);
        }
    }
}
