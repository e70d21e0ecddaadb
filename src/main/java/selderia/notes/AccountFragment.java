/*
 * Shows one calendar month of the notes that carry an amount as a ledger, with income, expense and
 * balance totals. The month field holds the first instant of the shown month. onViewCreated
 * normalizes it and the arrow buttons move it. refresh loads the notes dated from that instant up
 * to the start of the next month from Db into the data list, which the adapter reads. It then
 * recounts the totals and switches between the list and the empty view. refresh runs on each
 * onResume and on forceRefresh, so the rows and the totals come from the same load.
 */
package selderia.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 记账：按月列出带金额的便签，合计收入 / 支出 / 结余 */
public class AccountFragment extends Fragment implements Refreshable {
    /** 当前显示月份的 1 日 0 点 */
    private final Calendar month = Calendar.getInstance();
    /**
     * Rows of the shown month. Only refresh fills this list, and the adapter reads it by position.
     */
    private final List<Note> data = new ArrayList<>();
    private Adapter adapter;
    private TextView tvMonth, tvIn, tvOut, tvBalance;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_account, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Keeps the current year and month but moves to day 1 at 00:00:00; for example 15 March
        // 14:30 becomes 1 March 00:00. This set call leaves milliseconds untouched, so the next
        // line zeroes them.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        tvMonth = v.findViewById(R.id.tv_month);
        tvIn = v.findViewById(R.id.tv_in);
        tvOut = v.findViewById(R.id.tv_out);
        tvBalance = v.findViewById(R.id.tv_balance);
        RecyclerView rv = v.findViewById(R.id.rv_ledger);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // Calendar.add carries across years, so going back one month from January shows December
        // of the previous year.
        v.findViewById(R.id.btn_prev_month).setOnClickListener(x -> shift(-1));
        v.findViewById(R.id.btn_next_month).setOnClickListener(x -> shift(1));
    }

    private void shift(int m) { month.add(Calendar.MONTH, m); refresh(); }

    @Override public void onResume() { super.onResume(); refresh(); }

    /**
     * An outside caller may ask for a refresh before the fragment is attached, when requireContext
     * would throw.
     */
    @Override public void forceRefresh() { if (!isAdded()) return; refresh(); }

    private void refresh() {
        // Without a view the TextViews and the adapter were never set up, so nothing can be
        // redrawn yet.
        if (getView() == null) return;
        // The clone leaves month itself unchanged. end is the first instant of the next month, so
        // the query covers exactly one month.
        Calendar end = (Calendar) month.clone();
        end.add(Calendar.MONTH, 1);
        data.clear();
        data.addAll(Db.get(requireContext()).notesOfMonth(month.getTimeInMillis(), end.getTimeInMillis()));
        adapter.notifyDataSetChanged();
        double in = 0, out = 0;
        // Only io == 1 counts as income; any other io value is added to the expense total.
        for (Note n : data) { if (n.io == 1) in += n.amount; else out += n.amount; }
        // Calendar.MONTH counts from 0, so 1 is added for display; March is stored as 2 and shown
        // as "3月".
        tvMonth.setText(String.format(Locale.CHINA, "%d年%d月", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
        tvIn.setText("收入 ¥" + money(in));
        tvOut.setText("支出 ¥" + money(out));
        // The balance can be negative. With income 10 and expense 22.0, money(-12.0) yields "-12".
        tvBalance.setText("结余 ¥" + money(in - out));
        getView().findViewById(R.id.tv_empty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.rv_ledger).setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 整数金额不带小数：12.0 → "12"，12.5 → "12.50" */
    private static String money(double a) {
        // A whole value, including a negative one, equals its floor and is printed through long
        // without ".0". Anything else gets two decimals: 12.5 becomes "12.50".
        return a == Math.floor(a) ? String.valueOf((long) a) : String.format(Locale.CHINA, "%.2f", a);
    }

    private static class VH extends RecyclerView.ViewHolder {
        TextView tvDate, tvTitle, tvAmount;
        VH(View v) {
            super(v);
            tvDate = v.findViewById(R.id.tv_date);
            tvTitle = v.findViewById(R.id.tv_title);
            tvAmount = v.findViewById(R.id.tv_amount);
        }
    }

    /**
     * Binds rows of the shared data list. Tapping a row opens the note editor for that note's id.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_ledger, p, false));
        }

        @Override public void onBindViewHolder(@NonNull VH h, int i) {
            Note n = data.get(i);
            boolean inc = n.io == 1;
            h.tvDate.setText(DateUtil.hm(n.created));
            // The content stands in when the title is empty. title must be non-null here, because
            // isEmpty is called on it.
            h.tvTitle.setText(n.title.isEmpty() ? n.content : n.title);
            // The sign comes from io, not from the amount, so an expense stored as 30 is shown as
            // "-¥30".
            h.tvAmount.setText((inc ? "+" : "-") + "¥" + money(n.amount));
            h.tvAmount.setTextColor(ContextCompat.getColor(h.tvAmount.getContext(), inc ? R.color.income : R.color.expense));
            h.itemView.setOnClickListener(v -> NoteEditActivity.start(requireContext(), n.id));
        }

        @Override public int getItemCount() { return data.size(); }
    }
}
