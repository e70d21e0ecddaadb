/*
 * Main screen: keeps five tab fragments in one container and shows only the selected one, with
 * theme, bottom menu, toolbar subtitle and titles chosen by the stored teacher/student role.
 * onCreate points Cloud at any saved server address and may take the role from the launch Intent.
 * It then either asks for a role or builds the UI at once. initUi builds the whole screen once per
 * activity instance, so a later role change recreates the activity. The current tab id is shared
 * by switchTab, the FAB click handler and onResume. The network callback registered in initUi is
 * dropped in onDestroy.
 */
package selderia.notes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * 主页：五个 Fragment（便签/记账/课外班/今日消课/我的）由底部栏切换显示；
 * 主题与底部菜单按当前身份（老师/学生）选择。
 */
public class MainActivity extends AppCompatActivity {
    private NotesFragment fNotes;
    private AccountFragment fLedger;   // 记账：两种身份共用同一实例
    private CoursesFragment fCourses;  // 课外班
    private TodayFragment fToday;      // 今日消课
    private MineFragment fMine;        // 我的
    /**
     * Menu item id of the shown tab, written only by switchTab; the FAB decides its action from
     * it.
     */
    private int current;
    // initUi 时的身份；onResume 发现身份已变则 recreate 重建界面
    private String uiRole;
    /**
     * Stays false while the role dialog is open; onResume, onRestoreInstanceState and afterRole
     * use it so nothing touches views that have not been inflated yet.
     */
    private boolean uiInited;
    private ConnectivityManager.NetworkCallback netCb;   // 网络恢复回调, onDestroy 注销

    @Override protected void onResume() {
        super.onResume();
        // A role changed elsewhere (for example on the login screen) no longer matches the one the
        // UI was built with, so the whole activity is rebuilt.
        if (uiInited && uiRole != null && !uiRole.equals(Pref.role(this))) {
            uiRole = Pref.role(this);
            recreate();   // 新角色重新 setTheme+setContentView，干净重建，无残留
            return;
        }
        // 回到课外班页时按登录状态刷新 FAB
        if (uiInited && current == R.id.nav_courses) {
            FloatingActionButton f = findViewById(R.id.fab);
            if (f != null) f.setVisibility(Pref.loggedIn(this) ? View.VISIBLE : View.GONE);
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 先把自建服务器地址注入（仅当真正填了）再打别的接口
        String mainUrl = getSharedPreferences("app", MODE_PRIVATE).getString("server_url", "");
        // An empty stored value means no override, so the default server stays in use; this runs
        // before any Cloud request below.
        if (!mainUrl.isEmpty()) Cloud.setUrlOverride(mainUrl);
        Cloud.setAppContext(getApplicationContext());
        Cloud.setKickedListener(msg -> { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show(); LoginActivity.start(this); });
        // 取推送 appid 后注册推送
        if (Config.CLOUD_ENABLED)
            Cloud.siteInfo(new Cloud.SiteInfoCb() {
                // A null appid is stored as an empty string, and push registration starts only
                // after the appid has been saved.
                public void onOk(String icp, String police, String appid) { Pref.setHmsAppId(MainActivity.this, appid == null ? "" : appid); PushRegistrar.register(MainActivity.this); }
                public void onFail(String m) { }
            });
        // 启动 Intent 可带 teacher 参数直接指定身份
        Intent intent = getIntent();
        // Only when the extra is present, so a plain launch keeps the stored role; setting it here
        // also makes the hasRole check below pass.
        if (intent.hasExtra("teacher")) {
            boolean teacher = intent.getBooleanExtra("teacher", false);
            Pref.setRole(this, teacher ? "teacher" : "student");
        }
        // The dialog cannot be cancelled, so initUi waits until one of its two buttons is pressed.
        if (!Pref.hasRole(this)) askRole();
        else initUi();
    }

    @Override protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        // On a rebuild the bottom bar restores its marked tab without calling its listener; show that tab.
        if (uiInited) switchTab(((BottomNavigationView) findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    /** 首次选身份，必须选择其一。 */
    private void askRole() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("选择使用身份")
                .setMessage("老师版：给学员排课、当天一键消课\n学生版：管理课时、记账便签")
                .setCancelable(false)
                .setPositiveButton("老师版", (d, w) -> { Pref.setRole(this, "teacher"); afterRole(); })
                .setNegativeButton("学生版", (d, w) -> { Pref.setRole(this, "student"); afterRole(); })
                .show();
    }

    /** 用户主动切换身份：
     *   1. 未登录或账号无身份信息 → 弹身份选择（选哪个 Pref 切哪个）；
     *   2. 已登录且账号有目标身份 → 自动切；
     *   3. 否则 → 提示登录有该权限的账号，跳到 LoginActivity(该 role)。 */
    private void switchRole() {
        // The target is the opposite of the current role; the student side is labelled "家长" in
        // messages.
        boolean toTeacher = !Pref.isTeacher(this);
        String label = toTeacher ? "老师" : "家长";
        // With no login or no role list on the account, the user may pick either side freely,
        // including the current one.
        if (!Pref.loggedIn(this) || Pref.roles(this).isEmpty()) {
            new MaterialAlertDialogBuilder(this).setTitle("切换身份").setItems(new String[]{"老师版", "家长版"},
                (d, w) -> { Pref.setRole(this, w == 0 ? "teacher" : "student"); afterRole(); })
                .setNegativeButton("取消", null).show();
            return;
        }
        if (Pref.hasRole(this, toTeacher)) {
            Pref.setRole(this, toTeacher ? "teacher" : "student");
            android.widget.Toast.makeText(this, "已切换为" + label + "版", android.widget.Toast.LENGTH_SHORT).show();
            afterRole();
        } else {
            android.widget.Toast.makeText(this, "当前账号没有" + label + "权限，请登录有权限的账号", android.widget.Toast.LENGTH_LONG).show();
            LoginActivity.startWithRole(this, toTeacher ? "teacher" : "student");
        }
    }

    private void afterRole() {
        // The first choice from askRole builds the UI directly; any later choice needs recreate so
        // that onCreate and initUi run again under the new theme.
        if (uiInited) recreate(); else initUi();   // setTheme+setContentView+FAB 监听都在 initUi，须重建才能切角色
    }

    private void initUi() {
        uiInited = true;
        uiRole = Pref.role(this);
        boolean teacher = Pref.isTeacher(this);
        // The theme must be set before setContentView so the inflated layout picks up the role's
        // colours.
        setTheme(teacher ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        // After recreate the FragmentManager has already restored the fragments under these tags;
        // reusing them keeps the container from holding two copies. The tags must match tagOf.
        fNotes = (NotesFragment) fm.findFragmentByTag("notes");
        if (fNotes == null) fNotes = new NotesFragment();
        fLedger = (AccountFragment) fm.findFragmentByTag("ledger");
        if (fLedger == null) fLedger = new AccountFragment();
        fCourses = (CoursesFragment) fm.findFragmentByTag("courses");
        if (fCourses == null) fCourses = new CoursesFragment();
        fToday = (TodayFragment) fm.findFragmentByTag("today");
        if (fToday == null) fToday = new TodayFragment();
        fMine = (MineFragment) fm.findFragmentByTag("mine");
        if (fMine == null) fMine = new MineFragment();
        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        // Clearing first leaves only the role's menu in the bar.
        nav.getMenu().clear();
        nav.inflateMenu(teacher ? R.menu.menu_bottom_teacher : R.menu.menu_bottom_student);
        nav.setOnItemSelectedListener(i -> { switchTab(i.getItemId()); return true; });
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setSubtitle(teacher ? "老师端" : "家长端");
        tb.setSubtitleTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
        // 「切换身份」入口
        tb.inflateMenu(R.menu.menu_role);
        // Every toolbar menu item leads to switchRole.
        tb.setOnMenuItemClickListener(i -> { switchRole(); return true; });
        // Example: tab=3 selects nav_consume; 0 or any value outside 1–4 falls through to notes.
        int startTab = getIntent().getIntExtra("tab", 2);   // 默认落在「课外班」
        // If the item is not present in the role's menu, no selection happens and switchTab is not
        // called here.
        nav.setSelectedItemId(startTab == 1 ? R.id.nav_ledger : startTab == 2 ? R.id.nav_courses : startTab == 3 ? R.id.nav_consume : startTab == 4 ? R.id.nav_mine : R.id.nav_notes);   // 触发 switchTab
        // FAB 按当前 Tab：课外班→新建课程（需登录） / 今日消课、我的→无动作 / 其余→新建便签
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            if (current == R.id.nav_courses) {
                // Not logged in: explain and open login instead of the course editor.
                if (!Pref.loggedIn(this)) { android.widget.Toast.makeText(this, "建课请先登录（我的 → 点击登录）", android.widget.Toast.LENGTH_LONG).show(); LoginActivity.start(this); return; }   // 未登录建课先引登录
                CourseEditActivity.start(this, 0);
            } else if (current != R.id.nav_consume && current != R.id.nav_mine) {
                NoteEditActivity.start(this, 0);
            }
        });
        // Sync once at startup; the network callback covers later reconnects.
        SyncManager.syncAll(this);
        registerNetworkCallback();
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= 33)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        NotificationHelper.scheduleNext(this);    // 排下一次提醒
        NotificationHelper.checkAndNotify(this);  // 启动时补查
    }

    /** 课外班 Tab 数字角标：大于 0 时显示，否则移除。 */
    public void updateNoticeBadge(int pending) {
        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (pending > 0) {
            com.google.android.material.badge.BadgeDrawable b = nav.getOrCreateBadge(R.id.nav_courses);
            // Numbers too long for three characters are shown in shortened form, e.g. 150 appears
            // as "99+".
            b.setMaxCharacterCount(3);
            b.setVisible(true);
            b.setNumber(pending);
        } else nav.removeBadge(R.id.nav_courses);
    }

    /** 网络恢复时立即 syncAll。 */
    private void registerNetworkCallback() {
        // Any failure is ignored, and the screen then runs without the reconnect sync.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    netCb = new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network net) {
                            // Fires on each network that becomes available with internet
                            // capability, so several networks can start several syncs.
                            SyncManager.syncAll(MainActivity.this);
                        }
                    });
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A rebuilt or closed screen drops its callback, so old activities are not kept and
        // each reconnect starts one sync.
        if (netCb != null) try {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
        } catch (Exception ignored) {}
    }

    /**
     * Tags here must match the lookups in initUi; any other fragment gets "mine".
     */
    private static String tagOf(androidx.fragment.app.Fragment f) {
        if (f instanceof NotesFragment) return "notes";
        if (f instanceof AccountFragment) return "ledger";
        if (f instanceof CoursesFragment) return "courses";
        if (f instanceof TodayFragment) return "today";
        return "mine";
    }

    /**
     * Shows the fragment for the menu id, hides the other four, then sets the toolbar title and
     * FAB visibility. Unknown ids fall back to notes.
     */
    private void switchTab(int id) {
        current = id;
        boolean teacher = Pref.isTeacher(this);
        androidx.fragment.app.Fragment show = id == R.id.nav_ledger ? fLedger
                : id == R.id.nav_courses ? fCourses
                : id == R.id.nav_consume ? fToday
                : id == R.id.nav_mine ? fMine : fNotes;
        // 顶栏标题随 Tab 与身份变化
        String title = id == R.id.nav_ledger ? (teacher ? "记账（学费收入）" : "记账")
                : (id == R.id.nav_courses) ? (teacher ? "学员课程" : "课外班")
                : id == R.id.nav_consume ? "今日消课"
                : id == R.id.nav_mine ? "我的"
                : "便签";
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (androidx.fragment.app.Fragment f : new androidx.fragment.app.Fragment[]{fNotes, fLedger, fCourses, fToday, fMine}) {
            // Only the first call adds fragments, and it adds all five, so later switches just
            // toggle visibility and each page keeps its state.
            if (!f.isAdded()) ft.add(R.id.container, f, tagOf(f));
            if (f == show) {
                ft.show(f);
                // Runs on every switch to the page, including the initial selection from initUi
                // and a restore.
                if (f instanceof Refreshable) ((Refreshable) f).forceRefresh();   // 切到该页时强制刷新
            } else ft.hide(f);
        }
        ft.commit();
        MaterialToolbar tb = findViewById(R.id.toolbar);
        // In student mode the notes tab is titled "今天有课" instead of "便签".
        tb.setTitle(teacher || id != R.id.nav_notes ? title : "今天有课");   // 学生版便签页标题为「今天有课」
        // 今日消课、我的页隐藏 FAB；课外班页未登录时隐藏
        boolean hideFab = id == R.id.nav_consume || id == R.id.nav_mine
                || (id == R.id.nav_courses && !Pref.loggedIn(this));
        findViewById(R.id.fab).setVisibility(hideFab ? View.GONE : View.VISIBLE);
    }
}
