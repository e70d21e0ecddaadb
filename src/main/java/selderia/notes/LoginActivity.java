/*
 * Runs a sign-in and sign-up screen that switches between the two modes on one layout, checks
 * input on the device, and then either calls the server through Cloud or falls back to the
 * on-device Db. Both successful paths end in afterLogin, which stores the session, logs the
 * device, registers for push, settles the active role and closes the screen. Server roles are
 * written to Pref before afterLogin runs, because the role step reads them back. A role the caller
 * asks for arrives as an intent extra and is acted on only after sign-in.
 */
package selderia.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * 登录 / 注册.
 *  - 注册带邮箱 + 邮箱验证码(服务器发送)
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Starts false, so the screen opens in sign-in mode; the switch button flips it, and bindMode,
     * submit and the account focus check read it.
     */
    private boolean registerMode = false;
    /** start 时带入的请求角色("student"/"teacher"), 用于登录后切换身份 */
    private String requestRole = "";
    /**
     * Null until the first code request succeeds; each successful send replaces it with a new
     * 60-second countdown.
     */
    private CountDownTimer codeTimer;

    private TextInputLayout tilNick, tilAccount, tilEmail;
    private TextInputEditText etAccount, etPassword, etNick, etEmail, etCode;
    private MaterialCheckBox cbStudent, cbTeacher;
    private MaterialButton btnSubmit, btnSwitch, btnSendCode;

    /**
     * Launches without the role extra, so requestRole stays empty and applyRoleAfterLogin keeps
     * the remembered role.
     */
    public static void start(Context c) {
        c.startActivity(new Intent(c, LoginActivity.class));
    }

    /** 带角色期望启动: 登录成功后自动切到该身份(账号本身须具备该权限) */
    public static void startWithRole(Context c, String roleExpect) {
        Intent i = new Intent(c, LoginActivity.class);
        // The key must match the one read in onCreate.
        i.putExtra("request_role", roleExpect);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before anything else so later Cloud calls from this screen have a context.
        Cloud.setAppContext(getApplicationContext());
        // The theme is applied before setContentView so the inflated views get the teacher or
        // student styling.
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_login);
        String req = getIntent().getStringExtra("request_role");
        // A missing extra becomes the empty string, which applyRoleAfterLogin treats as no
        // request.
        requestRole = req == null ? "" : req;

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());

        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        etNick = findViewById(R.id.et_nick);
        etEmail = findViewById(R.id.et_email);
        etCode = findViewById(R.id.et_code);
        tilNick = findViewById(R.id.til_nick);
        tilAccount = findViewById(R.id.til_account);
        tilEmail = findViewById(R.id.til_email);
        cbStudent = findViewById(R.id.cb_role_student);
        cbTeacher = findViewById(R.id.cb_role_teacher);
        btnSubmit = findViewById(R.id.btn_submit);
        btnSwitch = findViewById(R.id.btn_switch);
        btnSendCode = findViewById(R.id.btn_send_code);

        btnSwitch.setOnClickListener(v -> { registerMode = !registerMode; bindMode(); });
        btnSubmit.setOnClickListener(v -> submit());
        findViewById(R.id.btn_wechat).setOnClickListener(v -> wechatLogin());
        btnSendCode.setOnClickListener(v -> sendCode());

        // 账号失焦实时校验是否已注册
        etAccount.setOnFocusChangeListener((v, hasFocus) -> {
            // Checks only when focus leaves a non-empty account field in sign-up mode; in sign-in
            // mode the account is expected to exist.
            if (!hasFocus && registerMode && !txt(etAccount).isEmpty()) {
                if (!Config.CLOUD_ENABLED) return;
                Cloud.checkAccount(txt(etAccount), new Cloud.CheckAccountCb() {
                    @Override public void onOk(boolean exists) {
                        // The reply may arrive after the screen has closed, and in that case the
                        // error is not set.
                        if (isFinishing()) return;
                        tilAccount.setError(exists ? "该账号已被注册" : null);
                    }
                    // A failed check is ignored, so the field keeps whatever error it already
                    // shows.
                    @Override public void onFail(String msg) {}
                });
            }
        });

        // Applies the initial sign-in layout; the switch listener calls it again after each
        // toggle.
        bindMode();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from changing the send button after the screen is gone.
        if (codeTimer != null) codeTimer.cancel();   // 离开页面停止倒计时
    }

    /**
     * Hidden sign-up fields keep their text across toggles; submit reads them only when
     * registerMode is true.
     */
    private void bindMode() {
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setTitle(registerMode ? "注册" : "登录");
        ((TextView) findViewById(R.id.tv_welcome)).setText(registerMode ? "创建新账号" : "欢迎来到今天有课");
        btnSubmit.setText(registerMode ? "注册并登录" : "登录");
        btnSwitch.setText(registerMode ? "已有账号？去登录" : "没有账号？去注册");
        tilNick.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.box_roles).setVisibility(registerMode ? View.VISIBLE : View.GONE); // 注册才选身份
        // 邮箱与验证码仅注册模式使用; 登录模式隐藏
        tilEmail.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.box_code).setVisibility(registerMode ? View.VISIBLE : View.GONE);
    }

    /** 发送邮箱验证码 */
    private void sendCode() {
        String email = txt(etEmail);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { tilEmail.setError("请输入正确的邮箱地址"); return; }
        tilEmail.setError(null);
        if (!Config.CLOUD_ENABLED) { toast("未配置服务器地址（我的 → 服务器地址）"); return; }
        // Disabled before the request so repeated taps cannot send several codes; the success
        // callback hands it to the countdown and the failure callback restores it.
        btnSendCode.setEnabled(false);
        btnSendCode.setText("发送中…");
        Cloud.sendCode(email, new Cloud.Cb() {
            @Override public void onOk(JSONObject data) {
                toast("验证码已发送，请查收邮箱（10 分钟内有效）");
                // 60s 倒计时防刷
                codeTimer = new CountDownTimer(60000, 1000) {
                    // Shows whole seconds left, e.g. 42500 ms displays 42; the button stays
                    // disabled until onFinish.
                    @Override public void onTick(long ms) { btnSendCode.setText((ms / 1000) + " 秒后重发"); }
                    @Override public void onFinish() { btnSendCode.setEnabled(true); btnSendCode.setText("获取验证码"); }
                }.start();
            }
            @Override public void onFail(String msg) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText("获取验证码");
                toast(msg);
            }
        });
    }

    /** 注册模式下收集勾选身份(返回 student / teacher / student,teacher), 未选返回 null */
    private String pickedRoles() {
        // Both boxes ticked give the comma-joined pair; neither ticked gives null, which submit
        // rejects.
        boolean s = cbStudent.isChecked(), t = cbTeacher.isChecked();
        if (s && t) return "student,teacher";
        if (s) return "student";
        if (t) return "teacher";
        return null;
    }

    private void submit() {
        // txt trims input, so a password of "  abcd  " counts as four characters and fails the
        // six-character minimum.
        String acc = txt(etAccount), pwd = txt(etPassword), nick = txt(etNick);
        if (acc.isEmpty() || pwd.isEmpty()) { toast("请输入账号和密码"); return; }
        if (pwd.length() < 6) { toast("密码至少 6 位"); return; }

        // 注册: 校验角色勾选 + 邮箱 + 验证码(在本地完成快速反馈)
        String roles = null, email = "", code = "";
        if (registerMode) {
            roles = pickedRoles();
            if (roles == null) { toast("请至少勾选一个身份（家长/老师）"); return; }
            email = txt(etEmail);
            code = txt(etCode);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { toast("请输入正确的邮箱地址"); return; }
            if (code.isEmpty()) { toast("请输入邮箱验证码"); return; }
        }

        // Each cloud callback turns it back on.
        btnSubmit.setEnabled(false);
        // Only this hash is sent to the server and stored on the device; the plain password goes
        // no further.
        String hash = User.sha256(pwd);

        if (Config.CLOUD_ENABLED) {
            if (registerMode) {
                // roles is reassigned above, so the anonymous callback needs this final copy.
                final String fRoles = roles;
                Cloud.register(acc, hash, nick, roles, email, code, new Cloud.UserCb() {
                    @Override public void onOk(long id, String account, String nickname, String retRoles) {
                        // Written before afterLogin because applyRoleAfterLogin reads the roles
                        // from Pref.
                        Pref.setRoles(LoginActivity.this, retRoles); // 服务器权威角色
                        // 同步本地账号(含 hash), 断网后仍可登录
                        Db.get(LoginActivity.this).register(account, hash, nickname, 1);
                        afterLogin(id, account, nickname);
                        btnSubmit.setEnabled(true);
                    }
                    @Override public void onFail(String msg) {
                        btnSubmit.setEnabled(true);
                        // Only errors whose message starts with the network-error prefix fall back
                        // to the local database; any other server refusal is simply shown.
                        if (msg.startsWith("网络错误")) {
                            Toast.makeText(LoginActivity.this, "服务器不可达, 账号暂存本机(联网后自动同步)", Toast.LENGTH_LONG).show();
                            localSubmit(true, acc, hash, nick, fRoles);
                        } else toast(msg);
                    }
                });
            } else {
                Cloud.login(acc, hash, new Cloud.UserCb() {
                    @Override public void onOk(long id, String account, String nickname, String retRoles) {
                        Pref.setRoles(LoginActivity.this, retRoles);
                        Db.get(LoginActivity.this).register(account, hash, nickname, 1);   // 本地副本, 断网后仍可登录
                        afterLogin(id, account, nickname);
                        btnSubmit.setEnabled(true);
                    }
                    @Override public void onFail(String msg) {
                        btnSubmit.setEnabled(true);
                        if (msg.startsWith("网络错误")) {
                            Toast.makeText(LoginActivity.this, "服务器不可达, 尝试本机账号登录", Toast.LENGTH_LONG).show();
                            localSubmit(false, acc, hash, nick, "");
                        } else toast(msg);
                    }
                });
            }
            // Cloud paths finish inside their callbacks; the local path below runs only when no
            // server is configured.
            return;
        }
        localSubmit(registerMode, acc, hash, nick, registerMode ? roles : "");
    }

    /**
     * In register mode a negative id from Db.register means the account already exists; in sign-in
     * mode a null User means the credentials are wrong.
     */
    private void localSubmit(boolean isRegister, String acc, String hash, String nick, String roles) {
        Db db = Db.get(this);
        if (isRegister) {
            long id = db.register(acc, hash, nick, 0);
            if (id < 0) { toast("该账号已被注册"); return; }
            // A null role set is stored as the empty string.
            Pref.setRoles(this, roles == null ? "" : roles);   // 本地离线也记住角色
            afterLogin(id, acc, nick);
        } else {
            User u = db.login(acc, hash);
            if (u == null) { toast("账号或密码不正确"); return; }
            Pref.setRoles(this, "");   // 本地离线登录清空角色
            afterLogin(u.id, u.account, u.nickname);
        }
    }

    private void afterLogin(long id, String account, String nickname) {
        Pref.setSession(this, id, account, nickname);
        // Manufacturer and model joined by a space, recorded with the account in the login log.
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        Db.get(this).addLoginLog(account, device);
        PushRegistrar.onLogin(this);
        applyRoleAfterLogin();
        // Uses the account name when the nickname is empty.
        toast("欢迎，" + (nickname.isEmpty() ? account : nickname));
        finish();
    }

    /** 登录后身份处理: 指定了请求角色则切换(校验权限), 否则沿用记住的角色 */
    private void applyRoleAfterLogin() {
        if (!requestRole.isEmpty()) {
            // Only the exact value "teacher" asks for the teacher role; any other non-empty value
            // asks for student.
            boolean needTeacher = "teacher".equals(requestRole);
            if (Pref.hasRole(this, needTeacher)) {
                Pref.setRole(this, needTeacher ? "teacher" : "student");
            } else {
                // The message names the role the account lacks and the other version that opens
                // instead.
                toast("该账号没有" + (needTeacher ? "老师" : "家长") + "权限，已进入" + (needTeacher ? "家长" : "老师") + "版");
                Pref.setRole(this, Pref.firstRole(this));
            }
            return;
        }
        // 未指定: 记住上次角色, 若仍有权则沿用, 否则默认第一可用角色
        if (!Pref.hasRole(this, Pref.isTeacher(this))) {
            // Reached only when the account no longer has the remembered role, so the first role
            // Pref reports becomes active.
            Pref.setRole(this, Pref.firstRole(this));
        }
    }

    private void wechatLogin() {
        // Shows setup guidance only; no sign-in happens, and the button just closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle("微信登录未配置")
                .setMessage("接入微信登录需要：\n" +
                        "1. 在微信开放平台注册移动应用并通过审核\n" +
                        "2. 将 AppID 填入应用配置\n" +
                        "3. 接入微信 OpenSDK\n\n" +
                        "当前未配置，请先用账号密码登录。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private String txt(TextInputEditText e) {
        // Null editor text becomes the empty string, and surrounding whitespace is trimmed.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
