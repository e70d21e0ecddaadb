/*
 * Builds and shows a dialog for creating several courses at once, then creates them either in the
 * local database or on the server. The constructor lays out the views and adds one prefilled row,
 * and addRow adds more rows, each pairing a Row with its views in the rows list. pickWeeks edits a
 * row's weekdays and split flag. The confirm button calls submit, which validates the rows and
 * passes the valid ones to doBatchLocal or doBatchCreate. Both use the shared startDay to generate
 * lesson dates, and both call onDone through done() once the user closes the result dialog.
 */
package selderia.notes;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量建课：每行一门课，分别设置「课目名、时间段、上课日、总节数」，所有课共用一个「排课起始日期」。
 * 云端模式：每门课建为一条云课表，各自生成唯一课码。
 * 本地模式：创建为本人的课程记录。
 */
public final class BatchCourseDialog {

    /**
     * One course line: its input views, the chosen weekdays (1 = Monday … 7 = Sunday, per the
     * pickWeeks mapping) and the split flag. TreeSet keeps the weekdays in ascending order for
     * labels and joins.
     */
    private static class Row {
        EditText etName, etTime, etCount;
        Button btnWeek;
        final TreeSet<Integer> weeks = new TreeSet<>();
        /**
         * Only consulted when more than one weekday is chosen; with a single day both branches
         * produce one course.
         */
        boolean split = true; // 多个上课日时：各建独立课表(true) / 同一批学生合并排课(false)
    }

    private final Context ctx;
    private final boolean cloudMode;
    private final Runnable onDone;
    private final LinearLayout rowsBox;
    private final List<Row> rows = new ArrayList<>();
    /**
     * The picker changes this Calendar in place. Until a date is picked, it still carries the
     * current time of day.
     */
    private final Calendar[] startDay = {Calendar.getInstance()};
    private final TextView tvStart;

    private BatchCourseDialog(Context context, boolean cloud, Runnable done) {
        this.ctx = context;
        this.cloudMode = cloud;
        this.onDone = done;
        rowsBox = new LinearLayout(ctx); rowsBox.setOrientation(LinearLayout.VERTICAL);
        String title = cloud ? "批量建课表（每门课生成唯一课码）" : "批量建课（创建自己的课程记录）";

        // 排课起始日期（所有课共用）
        tvStart = new TextView(ctx);
        tvStart.setText(startText());
        tvStart.setTextColor(primaryColor(tvStart)); tvStart.setTextSize(12);
        // DatePickerDialog and Calendar both use 0-based months, so y, m and d are passed through
        // unchanged.
        tvStart.setOnClickListener(v -> new DatePickerDialog(ctx, (dp, y, m, d) -> {
            // clear() before set() zeroes the time fields, so the start becomes midnight of the
            // picked day.
            startDay[0].clear(); startDay[0].set(y, m, d);
            tvStart.setText(startText());
        }, startDay[0].get(Calendar.YEAR), startDay[0].get(Calendar.MONTH), startDay[0].get(Calendar.DAY_OF_MONTH)).show());

        LinearLayout root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); root.setPadding(p, p / 2, p, 0);
        root.addView(tvStart);
        root.addView(rowsBox);

        // 初始一行 + 添加按钮
        addRow("数学", "13:00-15:00", single(6), "10");

        MaterialButton add = new MaterialButton(ctx);
        add.setText("＋ 添加一门课");
        add.setTextSize(13); add.setInsetTop(0); add.setInsetBottom(0);
        add.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add.setOnClickListener(v -> addRow("", "", single(6), ""));
        root.addView(add);

        ScrollView scroll = new ScrollView(ctx); scroll.addView(root);
        new MaterialAlertDialogBuilder(ctx)
                .setTitle(title).setView(scroll)
                .setPositiveButton("批量创建", (d, w) -> submit())
                .setNegativeButton("取消", null)
                .show();
    }

    public static void show(Context ctx, boolean cloudMode, Runnable onDone) {
        new BatchCourseDialog(ctx, cloudMode, onDone);
    }

    private String startText() {
        return "排课起始日期: " + DateUtil.mdWeek(DateUtil.ymd(startDay[0])) + "（点击修改）";
    }

    // ========== 添加一行（一门课） ==========

    private void addRow(String name, String time, Set<Integer> weeks, String count) {
        Row r = new Row();
        r.weeks.addAll(weeks);

        LinearLayout line = new LinearLayout(ctx); line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        r.etName = new EditText(ctx); r.etName.setHint("课目名");
        r.etName.setTextSize(13);
        if (!name.isEmpty()) r.etName.setText(name);
        r.etName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        line.addView(r.etName);

        r.etTime = new EditText(ctx); r.etTime.setHint("13:00-15:00");
        r.etTime.setTextSize(13);
        if (!time.isEmpty()) r.etTime.setText(time);
        r.etTime.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        line.addView(r.etTime);

        r.btnWeek = new Button(ctx);
        r.btnWeek.setText(weeksText(r.weeks));
        r.btnWeek.setTextSize(12);
        r.btnWeek.setPadding(dp(8), dp(6), dp(8), dp(6));
        r.btnWeek.setOnClickListener(v -> pickWeeks(r));
        line.addView(r.btnWeek);

        r.etCount = new EditText(ctx); r.etCount.setHint("节数");
        r.etCount.setTextSize(13);
        r.etCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (!count.isEmpty()) r.etCount.setText(count);
        r.etCount.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
        line.addView(r.etCount);

        TextView del = new TextView(ctx);
        del.setText("✕"); del.setTextSize(15); del.setTextColor(0xFFD32F2F);
        del.setPadding(dp(8), 0, dp(2), 0);
        // Removes both the view and the Row, so submit no longer sees the deleted line.
        del.setOnClickListener(v -> { rowsBox.removeView(line); rows.remove(r); });
        line.addView(del);

        rows.add(r);
        rowsBox.addView(line);
    }

    private void pickWeeks(Row r) {
        String[] names = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        boolean[] checked = new boolean[7];
        // Weekday w maps to checkbox index w-1, so Monday (1) is index 0.
        for (int w : r.weeks) checked[w - 1] = true;
        CheckBox cbSplit = new CheckBox(ctx);
        cbSplit.setText("各星期拆开建课（不同学生 → 每个星期各建一门；不勾 = 同一批学生合并排课）");
        cbSplit.setTextSize(13);
        cbSplit.setChecked(r.split);
        LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20); box.setPadding(p, dp(4), p, 0);
        box.addView(cbSplit);
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("选择上课日（可多选）")
                .setMultiChoiceItems(names, checked, (d, w, c) -> {
                    // r.weeks changes on every tick, so the new weekdays stay even if the dialog
                    // is dismissed without confirming; only split and the button label wait for
                    // the confirm button.
                    if (c) r.weeks.add(w + 1); else r.weeks.remove(w + 1);
                })
                .setView(box)
                .setPositiveButton("确定", (d, w) -> {
                    r.split = cbSplit.isChecked();
                    // The split/merge tag appears only for rows with several weekdays; the label
                    // built in addRow never has it.
                    r.btnWeek.setText(weeksText(r.weeks) + (r.weeks.size() > 1 ? (r.split ? " ·拆" : " ·合") : ""));
                })
                .show();
    }

    // ========== 提交 ==========

    private void submit() {
        // 校验
        List<Row> valid = new ArrayList<>();
        for (Row r : rows) {
            String name = r.etName.getText().toString().trim();
            String time = r.etTime.getText().toString().trim();
            String cnt = r.etCount.getText().toString().trim();
            // A row with both name and time blank is skipped silently, even if a count is filled
            // in.
            if (name.isEmpty() && time.isEmpty()) continue;
            // The patterns check format only, e.g. "9:05-10:30" passes. Counts are limited to 1–3
            // digits, so the later parseInt calls cannot overflow.
            if (name.isEmpty() || !time.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}") || cnt.isEmpty()
                    || !cnt.matches("\\d{1,3}") || r.weeks.isEmpty()) {
                // One toast per incomplete row; such rows are dropped, and the valid ones still go
                // ahead.
                Toast.makeText(ctx, "有一行没填完整（课目名/13:00-15:00/上课日/节数），已跳过该行",
                        Toast.LENGTH_LONG).show();
                continue;
            }
            valid.add(r);
        }
        // Nothing is created when no row passes.
        if (valid.isEmpty()) { Toast.makeText(ctx, "没有有效的课程行", Toast.LENGTH_SHORT).show(); return; }
        if (cloudMode) doBatchCreate(valid);
        else doBatchLocal(valid);
    }

    /** 本地模式：每门课写入 Db，并从起始日期起生成课次。
     *  拆开(split)：每个上课日各建一门；否则合并为一门课。 */
    private void doBatchLocal(List<Row> valid) {
        Db db = Db.get(ctx);
        StringBuilder done = new StringBuilder();
        for (Row r : valid) {
            String name = r.etName.getText().toString().trim();
            String time = r.etTime.getText().toString().trim();
            String[] tt = time.split("-");
            // submit accepted only 1–3 digits here, so parseInt cannot throw.
            int nSes = Integer.parseInt(r.etCount.getText().toString().trim());
            List<String[]> units = new ArrayList<>(); // name, weekdaysStr, weekCnText
            // Example: weekdays {1,3} with split gives two units, "数学·周一" with weekdays "1" and
            // "数学·周三" with "3"; without split it gives one unit, "数学" with weekdays "1,3".
            if (r.split && r.weeks.size() > 1) {
                for (int w : r.weeks) units.add(new String[]{name + "·" + DateUtil.weekCn(w), String.valueOf(w), DateUtil.weekCn(w)});
            } else {
                units.add(new String[]{name, weeksJoined(r), weeksText(r.weeks)});
            }
            for (String[] u : units) {
                Course c = new Course();
                c.name = u[0]; c.total = nSes;
                c.tStart = tt[0].trim(); c.tEnd = tt[1].trim();
                c.weekdays = u[1];
                c.ownerRole = Pref.isTeacher(ctx) ? "teacher" : "student";
                // The returned id links the lessons inserted below to this course.
                long cid = db.courseSave(c);
                TreeSet<Integer> wds = new TreeSet<>();
                // The comma string is parsed back into a set for date generation; blank parts are
                // ignored.
                for (String t : u[1].split(",")) { try { wds.add(Integer.parseInt(t.trim())); } catch (Exception ignored) {} }
                List<String> dates = DateUtil.generateDates(startDay[0], wds, nSes);
                for (int i = 0; i < dates.size(); i++) {
                    // Lessons are numbered from 1 in the order generateDates returns the dates,
                    // and all start as PENDING.
                    db.insertLesson(cid, i + 1, dates.get(i), Lesson.PENDING, "", "", "", 0L);
                }
                done.append("✓ ").append(u[0]).append(" ").append(c.tStart).append("-").append(c.tEnd)
                        .append(" ").append(u[2]).append(" × ").append(nSes).append(" 节\n");
            }
        }
        // Runs once after all local writes, before the summary is shown.
        SyncManager.syncAll(ctx);
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("批量建课完成（已同步）")
                .setMessage(done.toString())
                .setPositiveButton("好的", (d, w) -> done())
                .show();
    }

    /** 云端模式：每门课（拆开时每个上课日）建一门独立云课 → 各自生成唯一课码 */
    private void doBatchCreate(List<Row> valid) {
        // Collects every course's name, times, label and dates before any server call, so the
        // chain below only reads prepared data.
        class Task { String name, tStart, tEnd, weekTag; List<String> dates; }
        List<Task> tasks = new ArrayList<>();
        for (Row r : valid) {
            String name = r.etName.getText().toString().trim();
            String time = r.etTime.getText().toString().trim();
            String[] tt = time.split("-");
            int nSes = Integer.parseInt(r.etCount.getText().toString().trim());
            // 此行的上课日分组：合并→1组(整行)；拆开→每个星期一组
            List<int[]> groups = new ArrayList<>(); // [week, ...]
            // Same split rule as the local path: one group per weekday when splitting several
            // days, otherwise one group for the whole row.
            if (r.split && r.weeks.size() > 1) {
                for (int w : r.weeks) groups.add(new int[]{w});
            } else {
                groups.add(toArr(r.weeks));
            }
            for (int[] g : groups) {
                Task t = new Task();
                t.name = (r.split && r.weeks.size() > 1) ? name + "·" + DateUtil.weekCn(g[0]) : name;
                t.tStart = tt[0].trim(); t.tEnd = tt[1].trim();
                // Each split course gets dates for its own weekday only, while a merged course
                // uses all of the row's weekdays.
                Set<Integer> wds = (r.split && r.weeks.size() > 1) ? single(g[0]) : r.weeks;
                t.dates = DateUtil.generateDates(startDay[0], wds, nSes);
                t.weekTag = (r.split && r.weeks.size() > 1) ? DateUtil.weekCn(g[0]) : weeksText(r.weeks);
                tasks.add(t);
            }
        }

        StringBuilder acc = new StringBuilder("批量创建结果：\n\n");
        // The first progress toast shows 0/N before any request is sent.
        Toast.makeText(ctx, "正在批量创建 0/" + tasks.size() + " ...", Toast.LENGTH_SHORT).show();

        // 逐个创建：上一门的回调返回后再建下一门
        class Next {
            /**
             * Each call creates one course and, in either callback, moves on to idx+1, so the
             * requests run one at a time and a failure does not stop the rest. Result lines
             * therefore follow the task order, and past the last task the summary dialog is shown.
             */
            void next(int idx) {
                if (idx >= tasks.size()) {
                    new MaterialAlertDialogBuilder(ctx)
                            .setTitle("批量建课完成")
                            .setMessage(acc.toString() + "\n长按结果可复制，把对应课码发给报课学生")
                            .setPositiveButton("复制全部课码", (d, w) -> {
                                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the whole summary text, including header and failure
                                // lines, not just the codes.
                                cm.setPrimaryClip(ClipData.newPlainText("codes", acc.toString()));
                                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show();
                                done();
                            })
                            .setNeutralButton("关闭", (d, w) -> done())
                            .show();
                    return;
                }
                Task tk = tasks.get(idx);
                Toast.makeText(ctx, "正在批量创建 " + (idx+1) + "/" + tasks.size() + "：" + tk.name, Toast.LENGTH_SHORT).show();
                JSONArray arr = new JSONArray();
                // Lesson entries are numbered seq 1..n; a JSON error stops filling the array, and
                // the partial array is still sent.
                try { for (int i = 0; i < tk.dates.size(); i++) { JSONObject o = new JSONObject(); o.put("seq", i+1); o.put("date", tk.dates.get(i)); arr.put(o); } } catch (Exception ignored) {}
                // The course total sent is the number of generated dates, not the count typed by
                // the user.
                Cloud.createCourse(Pref.account(ctx), Pref.nickname(ctx), tk.name, tk.dates.size(),
                        tk.tStart, tk.tEnd, arr.toString(), "", new Cloud.Cb() {
                    @Override public void onOk(JSONObject r) {
                        acc.append("✓ ").append(tk.name).append(" ").append(tk.tStart).append("-").append(tk.tEnd)
                                .append(" ").append(tk.weekTag).append(" × ").append(tk.dates.size())
                                .append(" 节  课码: ").append(r.optString("code")).append("\n");
                        Next.this.next(idx + 1);
                    }
                    @Override public void onFail(String msg) { acc.append("✗ ").append(tk.name).append(" 创建失败: ").append(msg).append("\n"); Next.this.next(idx + 1); }
                });
            }
        }
        // Starts the chain at the first task.
        new Next().next(0);
    }

    /**
     * onDone may be null, and it is skipped in that case.
     */
    private void done() { if (onDone != null) onDone.run(); }

    /**
     * Produces the comma format Course.weekdays stores, e.g. {1,3,5} → "1,3,5".
     */
    private static String weeksJoined(Row r) {
        StringBuilder sb = new StringBuilder();
        for (int w : r.weeks) { if (sb.length() > 0) sb.append(","); sb.append(w); }
        return sb.toString();
    }
    private static String weeksText(Set<Integer> weeks) {
        // The placeholder label is shown when no weekday is chosen.
        if (weeks == null || weeks.isEmpty()) return "选星期";
        StringBuilder sb = new StringBuilder();
        for (int w : weeks) { if (sb.length() > 0) sb.append(","); sb.append(DateUtil.weekCn(w)); }
        return sb.toString();
    }
    private static Set<Integer> single(int wd) { TreeSet<Integer> s = new TreeSet<>(); s.add(wd); return s; }
    private static int[] toArr(TreeSet<Integer> ws) { int[] a = new int[ws.size()]; int i = 0; for (int w : ws) a[i++] = w; return a; }
    /**
     * Converts dp to pixels and drops the fraction, e.g. at density 2.625, dp(16) = 42.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density); }
    private int primaryColor(View v) { return MaterialColors.getColor(v, com.google.android.material.R.attr.colorPrimary); }
}
