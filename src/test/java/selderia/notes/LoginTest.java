/*
 * Drives LoginActivity and the account row of MainActivity under Robolectric against the test
 * server. It covers registration with an emailed code; refusal of a wrong code, a taken account
 * and a wrong password; falling back from a requested role; and changing the password and
 * nickname. The offline cases point Cloud at an unreachable URL so that the account is created or
 * signed in locally. They then restore the configured server_url and run SyncManager.syncAll to
 * check that the account gets registered afterwards. Results are read from Pref (login, role,
 * token) and from the Db's list of users not yet synced.
 */
package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * The request_role extra is added only when it is given; null opens the screen with no
     * requested role.
     */
    LoginActivity open(String requestRole) {
        Intent i = new Intent(app, LoginActivity.class);
        if (requestRole != null) i.putExtra("request_role", requestRole);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    void type(LoginActivity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    void signIn(String requestRole, String account, String password) {
        LoginActivity a = open(requestRole);
        type(a, R.id.et_account, account);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.btn_submit).performClick();
    }

    /**
     * Switches the form to registration and fills in a fixed password and nickname and the teacher
     * role. The code field is left for the caller to fill.
     */
    LoginActivity registerForm(String account, String email) {
        LoginActivity a = open(null);
        a.findViewById(R.id.btn_switch).performClick();
        type(a, R.id.et_account, account);
        type(a, R.id.et_password, "secret1");
        type(a, R.id.et_nick, "王老师");
        type(a, R.id.et_email, email);
        a.findViewById(R.id.cb_role_teacher).performClick();
        return a;
    }

    /**
     * After registering, the user is logged in as a teacher, with a non-empty token and no account
     * left unsynced. Signing in again after logout greets the user by nickname.
     */
    @Test public void registersWithMailedCodeThenLogsInElsewhere() {
        LoginActivity a = registerForm("wang", "wang@mail.test");
        a.findViewById(R.id.btn_send_code).performClick();
        waitFor("mail", () -> mailedCode("wang@mail.test") != null);
        type(a, R.id.et_code, mailedCode("wang@mail.test"));
        a.findViewById(R.id.btn_submit).performClick();
        waitFor("registered", () -> Pref.loggedIn(app));
        assertTrue(a.isFinishing());
        assertEquals("wang", Pref.account(app));
        assertTrue(Pref.isTeacher(app));
        assertTrue(Db.get(app).usersUnsynced().isEmpty());
        assertFalse(Pref.token(app).isEmpty());

        Pref.logout(app);
        signIn(null, "wang", "secret1");
        waitFor("logged in", () -> Pref.loggedIn(app));
        assertEquals("欢迎，王老师", ShadowToast.getTextOfLatestToast());
    }

    @Test public void refusesWrongCodeTakenAccountAndWrongPassword() {
        login("li", "secret1", "student");
        Pref.logout(app);
        LoginActivity a = registerForm("zhao", "zhao@mail.test");
        a.findViewById(R.id.btn_send_code).performClick();
        waitFor("mail", () -> mailedCode("zhao@mail.test") != null);
        // Picks a code that always differs from the mailed one: 111111 if the mailed code is
        // 000000, otherwise 000000.
        type(a, R.id.et_code, mailedCode("zhao@mail.test").equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btn_submit).performClick();
        waitFor("refused", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.et_account, "li");   // taken: checked when the field loses focus, and on submit
        // Moving focus into the account field and then out of it starts the taken-account check,
        // which shows its error on til_account.
        a.findViewById(R.id.et_account).requestFocus();
        a.findViewById(R.id.et_code).requestFocus();
        TextInputLayout til = a.findViewById(R.id.til_account);
        waitFor("account check", () -> "该账号已被注册".contentEquals(String.valueOf(til.getError())));
        a.findViewById(R.id.btn_submit).performClick();
        waitFor("taken", () -> "该账号已被注册".equals(ShadowToast.getTextOfLatestToast()));

        signIn(null, "li", "wrong-pass");
        waitFor("wrong password", () -> "账号或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Pref.loggedIn(app));
    }

    /**
     * The account holds only the student role, so asking for teacher still signs in as student.
     */
    @Test public void requestedRoleTheAccountLacksFallsBackToItsOwn() {
        login("sun", "secret1", "student");
        Pref.logout(app);
        signIn("teacher", "sun", "secret1");
        waitFor("logged in", () -> Pref.loggedIn(app));
        assertEquals("student", Pref.role(app));
    }

    @Test public void wechatButtonSaysNotConfigured() {
        open(null).findViewById(R.id.btn_wechat).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("微信登录未配置", title.getText().toString());
    }

    /**
     * In the account menu, item 1 changes the password and item 0 the nickname. A wrong old
     * password is refused. Afterwards the local Db accepts the new password's hash and holds the
     * new nickname.
     */
    @Test public void accountManagerChangesTheOnlineAccountsLocalPasswordAndNickname() {
        login("lin_yu", "linyu2026", "student");   // registered elsewhere, only logged in here
        Pref.logout(app);
        signIn(null, "lin_yu", "linyu2026");
        waitFor("logged in", () -> Pref.loggedIn(app));
        Pref.setRole(app, "student");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 4)).setup().get();
        android.view.View row = m.findViewById(R.id.row_account);
        row.performClick();
        pick(1);
        fillDialog("wrong-old", "linyu2027");
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
        row.performClick();
        pick(1);
        fillDialog("linyu2026", "linyu2027");
        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast());
        row.performClick();
        pick(0);
        fillDialog("雨老师");
        assertEquals("雨老师", Db.get(app).login("lin_yu", User.sha256("linyu2027")).nickname);
    }

    /**
     * With the server unreachable, registration still signs in and keeps the account locally as
     * unsynced. The typed code is never checked against a mailed one. A later sync registers the
     * account, so a server sign-in then gets the role teacher.
     */
    @Test public void offlineAccountIsKeptThenRegisteredByTheNextSync() {
        Cloud.setUrlOverride("http://127.0.0.1:1/api.php");   // unreachable
        LoginActivity a = registerForm("zhou", "zhou@mail.test");
        type(a, R.id.et_code, "123456");
        a.findViewById(R.id.btn_submit).performClick();
        waitFor("offline account", () -> Pref.loggedIn(app));
        assertEquals("zhou", Db.get(app).usersUnsynced().get(0).account);

        Cloud.setUrlOverride(prefs().getString("server_url", ""));   // back online
        SyncManager.syncAll(app);
        waitFor("synced", () -> Db.get(app).usersUnsynced().isEmpty());
        Pref.logout(app);
        signIn(null, "zhou", "secret1");
        waitFor("server login", () -> Pref.loggedIn(app));
        assertEquals("teacher", Pref.roles(app));
    }

    /**
     * Two local accounts exist, but only the one signed in is registered by the sync. The pause
     * lets sync work settle before checking that lan_off is still unsynced. The server then lists
     * this device as current for kai_off's token.
     */
    @Test public void syncRegistersTheSignedInOfflineAccountOnly() throws Exception {
        Db.get(app).register("kai_off", User.sha256("secret1"), "凯", 0);
        Db.get(app).register("lan_off", User.sha256("secret1"), "兰", 0);
        Cloud.setUrlOverride("http://127.0.0.1:1/api.php");   // unreachable: the local account signs in
        signIn(null, "kai_off", "secret1");
        waitFor("offline login", () -> Pref.loggedIn(app));
        Cloud.setUrlOverride(prefs().getString("server_url", ""));
        SyncManager.syncAll(app);
        waitFor("registered", () -> Db.get(app).usersUnsynced().stream().noneMatch(u -> u.account.equals("kai_off")));
        Thread.sleep(500);
        assertEquals("lan_off", Db.get(app).usersUnsynced().get(0).account);
        org.json.JSONObject mine = serverPost("act", "my_devices", "account", "kai_off", "token", Pref.token(app));
        assertEquals(1, mine.getJSONArray("list").getJSONObject(0).getInt("is_current"));
    }
}
