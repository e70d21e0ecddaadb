/*
 * Lists the devices logged in to the current account, as reported by Cloud.myDevices, and lets the
 * user force any other device off through Cloud.kickDevice. load runs on every onResume and again
 * after each successful kick, so the list is refetched whenever the screen returns. The current
 * device sorts first and shows a marker instead of a kick button.
 */
package selderia.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** 已登录设备列表，可远程踢下线其他设备。 */
public class DeviceActivity extends AppCompatActivity {

    public static void start(Context c) { c.startActivity(new Intent(c, DeviceActivity.class)); }

    private RecyclerView rv;
    private TextView tvEmpty, tvLimit;
    private Adapter ad;
    /**
     * The default is replaced by the server's value on each successful load.
     */
    private int maxDevices = 3;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_devices);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        rv = findViewById(R.id.rv); tvEmpty = findViewById(R.id.tv_empty); tvLimit = findViewById(R.id.tv_limit);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ad = new Adapter(); rv.setAdapter(ad);
    }

    /**
     * Loading in onResume rather than onCreate refreshes the list after returning from other
     * screens.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        String acct = Pref.account(this);
        // With no account, no request is made; the list hides and the empty text asks the user to
        // log in.
        if (acct.isEmpty()) { tvEmpty.setText("请先登录"); tvEmpty.setVisibility(View.VISIBLE); rv.setVisibility(View.GONE); return; }
        tvEmpty.setText("加载中…"); tvEmpty.setVisibility(View.VISIBLE);
        Cloud.myDevices(acct, new Cloud.DevicesCb() {
            @Override public void onOk(List<Cloud.DeviceInfo> list, int max) {
                // The reply can arrive after the screen is closing, so UI updates are skipped
                // then.
                if (isFinishing() || isDestroyed()) return;
                maxDevices = max;
                tvLimit.setText("同账号最多可登录 " + max + " 台设备 · 退出某台设备后，该设备将被强制下线");
                List<Cloud.DeviceInfo> sorted = new ArrayList<>(list);
                // Collections.sort is stable, so the devices after the current one keep the
                // server's order.
                Collections.sort(sorted, (x, y) -> x.current == y.current ? 0 : (x.current ? -1 : 1));
                ad.setData(sorted);
                tvEmpty.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
                if (sorted.isEmpty()) tvEmpty.setText("暂无云端登录设备记录");
                rv.setVisibility(sorted.isEmpty() ? View.GONE : View.VISIBLE);
            }
            @Override public void onFail(String msg) {
                if (isFinishing() || isDestroyed()) return;
                ad.setData(new ArrayList<>()); rv.setVisibility(View.GONE);
                // A failure message starting with the network-error prefix is replaced by a retry
                // hint; any other message is shown as is.
                tvEmpty.setText(msg.startsWith("网络错误") ? "网络不可用，请检查网络后重试" : msg);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Times arrive in seconds and are multiplied by 1000 for Date; zero or negative shows a dash.
     */
    private static String fmt(long sec) {
        if (sec <= 0) return "—";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(sec * 1000));
    }

    private static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvCurrent, tvInfo, btnKick;
        VH(View v) { super(v);
            tvName = v.findViewById(R.id.tv_name); tvCurrent = v.findViewById(R.id.tv_current);
            tvInfo = v.findViewById(R.id.tv_info); btnKick = v.findViewById(R.id.btn_kick);
        }
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        private final List<Cloud.DeviceInfo> data = new ArrayList<>();
        /**
         * Copies into the adapter's own list, so later changes to the passed list do not reach the
         * rows.
         */
        void setData(List<Cloud.DeviceInfo> d) { this.data.clear(); this.data.addAll(d); notifyDataSetChanged(); }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_device, p, false));
        }
        @Override public void onBindViewHolder(VH h, int i) {
            Cloud.DeviceInfo d = data.get(i);
            h.tvName.setText(d.deviceName.isEmpty() ? "未知设备" : d.deviceName);
            h.tvCurrent.setVisibility(d.current ? View.VISIBLE : View.GONE);
            h.tvInfo.setText("登录时间 " + fmt(d.loginTime) + " · 最近活跃 " + fmt(d.lastActive));
            // The current device cannot kick itself, so its button is hidden.
            h.btnKick.setVisibility(d.current ? View.GONE : View.VISIBLE);
            h.btnKick.setOnClickListener(v -> new MaterialAlertDialogBuilder(DeviceActivity.this)
                .setTitle("退出该设备?")
                .setMessage("设备「" + (d.deviceName.isEmpty() ? "未知设备" : d.deviceName) + "」将被强制下线，对方下次操作时需重新登录。")
                .setPositiveButton("退出", (dialog, w) -> Cloud.kickDevice(Pref.account(DeviceActivity.this), d.id, new Cloud.Cb() {
                    @Override public void onOk(JSONObject r) {
                        // The server's msg field is preferred, with a default text when it is
                        // absent.
                        Toast.makeText(DeviceActivity.this, r.optString("msg", "该设备已退出登录"), Toast.LENGTH_SHORT).show();
                        load();
                    }
                    @Override public void onFail(String m) { Toast.makeText(DeviceActivity.this, m, Toast.LENGTH_SHORT).show(); }
                }))
                .setNegativeButton("取消", null).show());
        }
        @Override public int getItemCount() { return data.size(); }
    }
}
