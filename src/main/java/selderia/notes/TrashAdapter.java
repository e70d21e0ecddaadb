/*
 * Binds Db.TrashItem rows to item_trash views, labels each one as a note or a course, and forwards
 * restore and purge taps to the Listener. The caller owns the list and refills it; the adapter
 * only reads it by position.
 */
package selderia.notes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.List;

/** 回收站列表: 恢复 / 彻底删除 */
public class TrashAdapter extends RecyclerView.Adapter<TrashAdapter.VH> {
    public interface Listener {
        void onRestore(Db.TrashItem it);
        void onPurge(Db.TrashItem it);
    }

    private final List<Db.TrashItem> data;
    private final Listener cb;

    public TrashAdapter(List<Db.TrashItem> data, Listener cb) {
        this.data = data;
        this.cb = cb;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_trash, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Db.TrashItem it = data.get(pos);
        // Any type other than NOTE is labeled and tinted as a course.
        if (it.type == Db.TrashItem.NOTE) {
            h.tvType.setText("便签");
            // mutate gives this chip its own drawable state, so tinting one row does not recolor
            // other views that share the same background drawable.
            h.tvType.getBackground().mutate().setTint(
                    ContextCompat.getColor(h.tvType.getContext(), R.color.chip_pending));
        } else {
            h.tvType.setText("课程");
            h.tvType.getBackground().mutate().setTint(MaterialColors.getColor(h.tvType,
                    com.google.android.material.R.attr.colorPrimary));
        }
        h.tvTitle.setText(it.title.isEmpty() ? "(无标题)" : it.title);
        // The separator is dropped when sub is empty; for example, sub "Math" gives "Math · "
        // followed by DateUtil.hm of the time.
        h.tvSub.setText(it.sub.isEmpty()
                ? DateUtil.hm(it.time) : it.sub + " · " + DateUtil.hm(it.time));
        // Listeners are set again on every bind and capture the bound item, so a recycled view
        // reports the row it currently shows.
        h.btnRestore.setOnClickListener(v -> cb.onRestore(it));
        h.btnPurge.setOnClickListener(v -> cb.onPurge(it));
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvType, tvTitle, tvSub, btnRestore, btnPurge;
        VH(@NonNull View v) {
            super(v);
            tvType = v.findViewById(R.id.tv_type);
            tvTitle = v.findViewById(R.id.tv_title);
            tvSub = v.findViewById(R.id.tv_sub);
            btnRestore = v.findViewById(R.id.btn_restore);
            btnPurge = v.findViewById(R.id.btn_purge);
        }
    }
}
