/*
 * Builds the "mine" settings tab: login card, notice and trash counters, server address, filing
 * numbers, account dialogs and the contact form. Every counter and label is rebuilt by refresh(),
 * which runs on resume, on forceRefresh and after each dialog that changes the session or server.
 * Two network lookups run from refresh: the unread notice count and the site info; their callbacks
 * touch views only while the fragment is still attached. The filing numbers live in static fields,
 * so later refreshes in the same process bind them without another request.
 */
package selderia.notes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Refreshable lets a host call forceRefresh(), which repaints only while the fragment is attached.
 */
public class MineFragment extends Fragment implements Refreshable {

    private TextView tvNick, tvAccount, tvAvatar, tvTrashCount, tvNoticeCount, tvServer, tvIcp, tvPolice;
    private View btnLogout;

    /** 备案号缓存，同进程复用，不随 View 重建而重复请求 */
    private static String cachedIcp = null;
    /**
     * null means the site info was never fetched successfully; after any successful fetch both
     * fields hold a string, possibly "", so the cached branch in loadSiteInfo is taken from then
     * on.
     */
    private static String cachedPolice = null;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        return inf.inflate(R.layout.fragment_mine, c, false);
    }

    @Override
    public void onViewCreated(View v, Bundle s) {
        tvNick = v.findViewById(R.id.tv_nick);
        tvAccount = v.findViewById(R.id.tv_account);
        tvAvatar = v.findViewById(R.id.tv_avatar);
        tvTrashCount = v.findViewById(R.id.tv_trash_count);
        tvNoticeCount = v.findViewById(R.id.tv_notice_count);
        v.findViewById(R.id.row_notice).setOnClickListener(x ->
                startActivity(new android.content.Intent(requireContext(), NoticeCenterActivity.class)));
        tvServer = v.findViewById(R.id.tv_server);
        tvIcp = v.findViewById(R.id.tv_icp);
        tvPolice = v.findViewById(R.id.tv_police);
        btnLogout = v.findViewById(R.id.btn_logout);

        // The user card and the account row share this listener: a logged-in user gets the account
        // menu, anyone else is sent to login.
        View.OnClickListener loginClick = x -> {
            if (Pref.loggedIn(requireContext())) accountManager();
            else LoginActivity.start(requireContext());
        };
        v.findViewById(R.id.card_user).setOnClickListener(loginClick);
        v.findViewById(R.id.row_account).setOnClickListener(loginClick);
        // The login check comes before the server check, so a logged-out user is sent to login
        // even when no server is configured.
        v.findViewById(R.id.row_devices).setOnClickListener(x -> {
            if (!Pref.loggedIn(requireContext())) { LoginActivity.start(requireContext()); return; }
            if (!Config.CLOUD_ENABLED) { Toast.makeText(requireContext(), "未配置服务器地址", Toast.LENGTH_SHORT).show(); return; }
            startActivity(new android.content.Intent(requireContext(), DeviceActivity.class));
        });
        v.findViewById(R.id.row_trash).setOnClickListener(x ->
                startActivity(new android.content.Intent(requireContext(), TrashActivity.class)));
        v.findViewById(R.id.row_contact).setOnClickListener(x -> contactUs());
        v.findViewById(R.id.row_server).setOnClickListener(x -> editServerUrl());
        v.findViewById(R.id.row_about).setOnClickListener(x -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle("今天有课 · 关于")
                .setMessage("版本 1.10.5 (versionCode 34)\n"
                        + "课外班课时管理 · 师生课程同步\n"
                        + "本地数据存储, 离线可用")
                .setPositiveButton("好的", null).show());
        // The confirm dialog is reused by the account menu's third item through performClick, so
        // both logout paths go through it.
        btnLogout.setOnClickListener(x -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle("退出登录?")
                .setMessage("退出后本设备会释放一个登录名额")
                .setPositiveButton("退出", (d, w) -> {
                    // Runs before Pref.logout, so the account name is still read from the active
                    // session.
                    Cloud.logoutSelf(Pref.account(requireContext()));  // 释放槽
                    Pref.logout(requireContext());
                    refresh();
                })
                .setNegativeButton("取消", null).show());
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void forceRefresh() {
        if (!isAdded()) return;
        refresh();
    }

    /**
     * Returns early when the view is gone, because the callers' dialogs and the resume hook can
     * fire outside the view's lifetime.
     */
    private void refresh() {
        if (getView() == null) return;
        if (Pref.loggedIn(requireContext())) {
            String nick = Pref.nickname(requireContext());
            // With an empty nickname the title falls back to the user id, e.g. uid 42 shows 用户42,
            // and the avatar shows 人.
            tvNick.setText(nick.isEmpty() ? "用户" + Pref.uid(requireContext()) : nick);
            tvAccount.setText("账号: " + Pref.account(requireContext()));
            // The avatar is the nickname's first char, e.g. 小明 gives 小.
            tvAvatar.setText(nick.isEmpty() ? "人" : nick.substring(0, 1));
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            tvNick.setText("未登录");
            tvAccount.setText("点击登录 / 注册");
            tvAvatar.setText("人");
            btnLogout.setVisibility(View.GONE);
        }
        // The trash count comes from the local database; an empty trash shows no text at all
        // rather than 0 条.
        int trashN = Db.get(requireContext()).trashItems().size();
        tvTrashCount.setText(trashN > 0 ? trashN + " 条" : "");
        // Both loaders are asynchronous; they only start requests here, and their results land in
        // the views later.
        loadNoticeCount();
        loadSiteInfo();  // ICP/公安备案 + hms_app_id 从服务器拉
        ((TextView) getView().findViewById(R.id.tv_version)).setText("v1.10.5");
        tvServer.setText("当前: " + currentServer());
    }

    /** 从服务器拉 ICP/公安备案号 + 华为推送 hms_app_id 都按需设置：有就显示可点的跳转入口，无就隐藏整行
        ICP: https://beian.miit.gov.cn/  公安: https://beian.mps.gov.cn/
        hms_app_id 一并缓存，推送注册用它（Cloud.siteInfo 带出）*/
    private void loadSiteInfo() {
        // A cache hit binds at once and skips the request. A failed fetch leaves cachedIcp null,
        // so the next refresh tries again.
        if (cachedIcp != null) { bindBeian(cachedIcp, cachedPolice); return; }  // 本进程已拉过，复用缓存
        if (!Config.CLOUD_ENABLED) return; // 未配服务器则不拉
        Context ctx = requireContext();
        Cloud.siteInfo(new Cloud.SiteInfoCb() {
            @Override public void onOk(String icp, String police, String hmsAppId) {
                // Nulls from the server become "", which hides the row in bindBeianRow and still
                // marks the info as fetched.
                cachedIcp = icp == null ? "" : icp;
                cachedPolice = police == null ? "" : police;
                // The app id is stored even if the fragment is already detached; only binding and
                // push registration wait for an attached view.
                Pref.setHmsAppId(ctx, hmsAppId == null ? "" : hmsAppId);   // 缓存，供推送注册用
                if (isAdded() && getView() != null) {
                    bindBeian(cachedIcp, cachedPolice);
                    PushRegistrar.register(ctx);   // 拿到 hms_app_id 后注册推送
                }
            }
            @Override public void onFail(String m) { /* 忽略失败 */ }
        });
    }

    /** icp=ICP 备案号, police=公安备案号 ; 有非空则显示并可点跳转, 否则隐藏 */
    private void bindBeian(String icp, String police) {
        bindBeianRow(tvIcp,    icp,    "https://beian.miit.gov.cn/");
        bindBeianRow(tvPolice, police, "https://beian.mps.gov.cn/");
    }
    /**
     * A non-empty text shows the row and opens the filing site in a browser on tap. Any failure to
     * start the browser, such as having no app for ACTION_VIEW, is swallowed.
     */
    private void bindBeianRow(TextView row, String text, String url) {
        if (text != null && !text.isEmpty()) {
            row.setVisibility(View.VISIBLE);
            row.setText(text);
            row.setOnClickListener(x -> {
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
                catch (Exception ignored) {}
            });
        } else row.setVisibility(View.GONE);
    }

    /**
     * Without an account or a configured server the counter is cleared and nothing is requested.
     */
    private void loadNoticeCount() {
        String acc = Pref.account(requireContext());
        if (acc.isEmpty() || !Config.CLOUD_ENABLED) { tvNoticeCount.setText(""); return; }
        Cloud.myNoticeAll(acc, new Cloud.NoticeAllCb() {
            @Override public void onOk(java.util.List<Cloud.HistNotice> notices,
                                       java.util.List<Cloud.FeedbackReply> replies) {
                if (!isAdded() || getView() == null) return;
                // For example 2 unconfirmed notices and 1 unread reply give 3 条未读; zero gives an
                // empty label.
                int unread = 0;
                // 通知未确认数 + 反馈未读数 = 红点总数
                for (Cloud.HistNotice h : notices) if (h.confirmed == 0) unread++;
                for (Cloud.FeedbackReply r : replies) if (!r.isRead) unread++;
                tvNoticeCount.setText(unread > 0 ? unread + " 条未读" : "");
            }
            @Override public void onFail(String m) { /* 静默 */ }
        });
    }

    /**
     * The override is stored under server_url in the "app" preferences; an empty or missing value
     * falls back to Config.SERVER_URL.
     */
    private String currentServer() {
        String u = requireContext().getSharedPreferences("app", Context.MODE_PRIVATE).getString("server_url", "");
        return u.isEmpty() ? Config.SERVER_URL : u;
    }

    private void editServerUrl() {
        Context ctx = requireContext();
        EditText et = new EditText(ctx);
        et.setText(currentServer());
        et.setHint("http://服务器地址/notes_api.php");
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("服务器地址")
                .setMessage("换服务器/迁移后, 把这里改成新服务器的 API 地址（留空恢复默认）")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    String u = et.getText().toString().trim();
                    ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("server_url", u).apply();
                    // Saving an empty field stores "" and clears the Cloud override, so both the
                    // label and requests return to the default address.
                    Cloud.setUrlOverride(u.isEmpty() ? null : u);
                    refresh();
                    Toast.makeText(ctx, "服务器地址已更新", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Item indexes map to the array order: 0 nickname, 1 password, and any other index logs out.
     */
    private void accountManager() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("账号管理")
                .setItems(new String[]{"修改昵称", "修改密码", "退出登录"}, (d, w) -> {
                    if (w == 0) editNickname();
                    else if (w == 1) changePassword();
                    else btnLogout.performClick();
                })
                .show();
    }

    private void editNickname() {
        Context ctx = requireContext();
        EditText et = new EditText(ctx);
        et.setText(Pref.nickname(ctx));
        et.setHint("昵称");
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("修改昵称")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> {
                    String n = et.getText().toString().trim();
                    // A blank nickname is ignored silently and the dialog closes with nothing
                    // changed.
                    if (n.isEmpty()) return;
                    Db.get(ctx).updateNickname(Pref.account(ctx), n);
                    // Rewrites the session with the same uid and account so that Pref.nickname,
                    // which refresh reads, returns the new name.
                    Pref.setSession(ctx, Pref.uid(ctx), Pref.account(ctx), n);
                    refresh();
                    Toast.makeText(ctx, "昵称已更新", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The change is checked and written only in the local database: both passwords are hashed with
     * User.sha256, and Db.changePassword returns false when the old hash does not match.
     */
    private void changePassword() {
        Context ctx = requireContext();
        // 两个密码框
        android.widget.LinearLayout box = new android.widget.LinearLayout(ctx);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16dp converted to pixels; the top padding is half of that.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);
        EditText et1 = new EditText(ctx);
        et1.setHint("原密码");
        et1.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
        EditText et2 = new EditText(ctx);
        et2.setHint("新密码（至少6位）");
        et2.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
        box.addView(et1);
        box.addView(et2);
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("修改密码")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String oldPwd = et1.getText().toString();
                    String newPwd = et2.getText().toString();
                    // Only the new password's length is checked; the old one is passed through
                    // even when empty.
                    if (newPwd.length() < 6) { Toast.makeText(ctx, "新密码至少 6 位", Toast.LENGTH_SHORT).show(); return; }
                    String oldHash = User.sha256(oldPwd);
                    String newHash = User.sha256(newPwd);
                    boolean ok = Db.get(ctx).changePassword(Pref.account(ctx), oldHash, newHash);
                    Toast.makeText(ctx, ok ? "密码已修改" : "原密码不正确", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 联系我们：无需登录，把联系方式 + 留言表单用弹窗展示。*/
    private void contactUs() {
        final Context ctx = requireContext();
        LayoutInflater li = getLayoutInflater();
        View form = li.inflate(R.layout.view_feedback_form, null);
        // 联系信息填充
        TextView tvContact = form.findViewById(R.id.tv_contact_info);
        // Locale.CHINA fixes the formatting locale of the contact text whatever the device's
        // locale is.
        String info = String.format(java.util.Locale.CHINA,
                "公司：%s\n微信：%s\n邮箱：%s\n服务时间：%s\n\n电话 %s（点击复制）",
                Config.COMPANY, Config.WECHAT, Config.EMAIL, Config.WORKTIME, Config.PHONE);
        tvContact.setText(info);
        tvContact.setOnClickListener(v -> {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("phone", Config.PHONE));
            Toast.makeText(ctx, "电话已复制", Toast.LENGTH_SHORT).show();
        });

        com.google.android.material.textfield.TextInputEditText etContact = form.findViewById(R.id.et_feedback_contact);
        com.google.android.material.textfield.TextInputEditText etContent = form.findViewById(R.id.et_feedback_content);

        // The positive button gets a null listener here and its real handler after show(). A
        // handler set on the button itself keeps the dialog open when validation fails.
        AlertDialog dlg = new MaterialAlertDialogBuilder(ctx)
                .setTitle("联系我们 · 留言")
                .setView(form)
                .setPositiveButton("提交留言", null)
                .setNegativeButton("关闭", null)
                .show();

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String contact = etContact.getText() == null ? "" : etContact.getText().toString().trim();
            String content = etContent.getText() == null ? "" : etContent.getText().toString().trim();
            if (contact.isEmpty()) { Toast.makeText(ctx, "请留手机号或邮箱", Toast.LENGTH_SHORT).show(); return; }
            if (!contact.matches("1\\d{10}") && !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                Toast.makeText(ctx, "手机号或邮箱格式不正确", Toast.LENGTH_SHORT).show(); return;
            }
            if (content.isEmpty()) { Toast.makeText(ctx, "请填写留言内容", Toast.LENGTH_SHORT).show(); return; }
            // The button stays disabled while the request runs so the message is not sent twice.
            // onFail enables it again and onOk closes the dialog.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            Cloud.feedback(contact, content, Pref.account(ctx), new Cloud.Cb() {
                @Override public void onOk(org.json.JSONObject r) {
                    if (!isAdded()) return;
                    Toast.makeText(ctx, "留言已提交，我们会尽快联系您", Toast.LENGTH_LONG).show();
                    dlg.dismiss();
                }
                @Override public void onFail(String msg) {
                    if (!isAdded()) return;
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // Errors whose text starts with 网络错误 are replaced by a hint to check the
                    // network; any other server message is shown unchanged.
                    Toast.makeText(ctx, msg.startsWith("网络错误") ? "网络不可用，请检查网络后重试" : msg, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
