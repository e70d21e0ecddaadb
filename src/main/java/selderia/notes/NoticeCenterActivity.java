/*
 * Builds a notification center for the logged-in account. One cloud call fetches both feedback
 * replies and lesson notices, and the result is drawn as inflated rows added to a LinearLayout.
 * Replies are listed first, and tapping one marks it read on the server and reloads the whole
 * screen. Each notice row gets a badge and a body chosen by its type and its confirmation state.
 */
package selderia.notes;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.List;
import java.util.Locale;

/**
 * 通知中心：先列留言回复（点击标已读），再列消课通知
 * - type=r：确认回执
 * - type=t：老师已授
 * - 其他：学员消课（已确认 / 待确认）
 */
public class NoticeCenterActivity extends AppCompatActivity {
    private LinearLayout listBox;
    private View empty;

    @Override
    protected void onCreate(Bundle b) {
        // setTheme has to come before super.onCreate and setContentView for the theme to apply to
        // the inflated layout.
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        super.onCreate(b);
        setContentView(R.layout.activity_notice_center);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listBox = findViewById(R.id.list_box);
        empty = findViewById(R.id.tv_empty);
        reload();
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem it) {
        // Every menu item is reported as handled, but only Up closes the screen.
        if (it.getItemId() == android.R.id.home) finish();
        return true;
    }

    private void reload() {
        String account = Pref.account(this);
        // With no account there is nothing to fetch, so the screen shows a hint and closes instead
        // of showing an empty list.
        if (account.isEmpty()) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); finish(); return; }
        Cloud.myNoticeAll(account, new Cloud.NoticeAllCb() {
            @Override public void onOk(List<Cloud.HistNotice> notices, List<Cloud.FeedbackReply> replies) {
                // The callback can arrive after the user has left, and the finishing check keeps
                // it from touching the views of a closing activity.
                if (isFinishing()) return;
                render(notices, replies);
            }
            @Override public void onFail(String m) {
                if (isFinishing()) return;
                // An error message that starts with the network-error prefix is replaced by a hint
                // to check the server address, and any other message is shown unchanged.
                Toast.makeText(NoticeCenterActivity.this,
                        m.startsWith("网络错误") ? "网络不可用，请检查服务器地址" : m, Toast.LENGTH_LONG).show();
                empty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void render(List<Cloud.HistNotice> notices, List<Cloud.FeedbackReply> replies) {
        // Clearing first keeps each reload from adding rows beside the old ones, since every tap
        // on a reply triggers another reload.
        listBox.removeAllViews();
        if (notices.isEmpty() && replies.isEmpty()) { empty.setVisibility(View.VISIBLE); return; }
        empty.setVisibility(View.GONE);
        // 留言回复
        for (Cloud.FeedbackReply r : replies) {
            // Each reply becomes one row. Its time is multiplied by 1000 before DateUtil.hm, and
            // the time is left blank when it is zero or negative.
            View v = getLayoutInflater().inflate(R.layout.item_notice_center, listBox, false);
            TextView tvBadge = v.findViewById(R.id.tv_badge);
            tvBadge.setText("留言回复");
            // mutate gives this badge its own drawable, so tinting it does not recolor badges in
            // other rows that share the same background state.
            tvBadge.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.primary));
            ((TextView) v.findViewById(R.id.tv_time)).setText(r.time > 0 ? DateUtil.hm(r.time * 1000L) : "");
            ((TextView) v.findViewById(R.id.tv_title)).setText("后台回复了你的留言");
            ((TextView) v.findViewById(R.id.tv_body)).setText(r.reply);
            v.setOnClickListener(x -> {
                // Read state lives on the server, so the screen fetches everything again rather
                // than removing the row locally.
                Cloud.feedbackRead(r.id, Pref.account(this));
                Toast.makeText(this, "已读", Toast.LENGTH_SHORT).show();
                reload();
            });
            listBox.addView(v);
        }
        // 通知
        for (Cloud.HistNotice n : notices) {
            // Type "r" is a confirmation receipt and "t" a lesson the teacher delivered. Any other
            // value, including null, falls through to the student check-off branch.
            boolean isR = "r".equals(n.type);
            boolean isT = "t".equals(n.type);
            View v = getLayoutInflater().inflate(R.layout.item_notice_center, listBox, false);
            TextView tvBadge = v.findViewById(R.id.tv_badge);
            if (isR) {
                tvBadge.setText("确认回执");
                tvBadge.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.chip_done));
            } else if (isT) {
                tvBadge.setText("老师已授");
                tvBadge.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.primary));
            } else {
                tvBadge.setText("学员消课");
                tvBadge.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.chip_pending));
            }
            ((TextView) v.findViewById(R.id.tv_time)).setText(n.created > 0 ? DateUtil.hm(n.created * 1000L) : "");
            // Teacher-delivered notices get no sender prefix. Other notices start with the
            // sender's nickname, or the raw sender value when the nickname is empty, followed by "
            // · ". For example, nickname A, course B and seq 3 give "A · B 第3节 " followed by the
            // date.
            String prefix = isT ? "" : ((n.fromNick.isEmpty() ? n.from : n.fromNick) + " · ");
            ((TextView) v.findViewById(R.id.tv_title)).setText(String.format(Locale.CHINA,
                    "%s%s 第%d节 %s", prefix, n.courseName, n.seq, n.date));
            TextView tvBody = v.findViewById(R.id.tv_body);
            // A receipt always shows as confirmed. Otherwise a confirmed value of 1 shows as
            // confirmed, with its time appended when that time is positive, and any other value
            // shows as pending in the expense color.
            if (isR) {
                tvBody.setText("老师已确认该节课消课 ✓");
                tvBody.setTextColor(ContextCompat.getColor(this, R.color.chip_done));
            } else if (n.confirmed == 1) {
                tvBody.setText(n.confirmedTime > 0 ? "已确认 ✓ · " + DateUtil.hm(n.confirmedTime * 1000L) : "已确认 ✓");
                tvBody.setTextColor(ContextCompat.getColor(this, R.color.chip_done));
            } else {
                tvBody.setText("待确认（去课后班页处理）");
                tvBody.setTextColor(ContextCompat.getColor(this, R.color.expense));
            }
            listBox.addView(v);
        }
    }
}
