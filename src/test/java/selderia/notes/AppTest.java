package selderia.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test class against the cloud server replacement from stubs/ on a free loopback port,
 * with the app's own server_url setting pointing at it, and a fresh app state per test.
 */
public abstract class AppTest {
    static Process server;
    static int port;
    static final StringBuffer serverOut = new StringBuffer();
    Application app;

    @Before public void setUpApp() throws Exception {
        if (server == null) startServer();
        app = RuntimeEnvironment.getApplication();
        for (String f : new String[]{"Db.inst", "Cloud.appContext", "Cloud.urlOverride", "Cloud.kickedListener",
                "Cloud.lastKickedAt", "SyncManager.lastRun", "MineFragment.cachedIcp", "PushRegistrar.running"}) {
            String[] p = f.split("\\.");
            Field fl = Class.forName("selderia.notes." + p[0]).getDeclaredField(p[1]);
            fl.setAccessible(true);
            Class<?> t = fl.getType();
            fl.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
        }
        prefs().edit().putString("server_url", "http://127.0.0.1:" + port + "/api.php").commit();
        // As MainActivity.onCreate does with the server_url setting.
        Cloud.setUrlOverride(prefs().getString("server_url", ""));
        Cloud.setAppContext(app);
    }

    static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        serverOut.setLength(0);
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port),
                "--icp", "ICP-TEST-1", "--hms-app-id", "app-42").redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) serverOut.append(l).append('\n');
            } catch (Exception ignored) {}
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 10000;
        while (!serverOut.toString().contains("listening") && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @AfterClass public static void stopServer() {
        if (server != null) server.destroy();
        server = null;
    }

    /** Types a line on the server's operator console. */
    static void console(String line) throws Exception {
        OutputStream os = server.getOutputStream();
        os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    /** The last e-mail code the server "sent" to this address. */
    static String mailedCode(String email) {
        Matcher m = Pattern.compile("code for " + Pattern.quote(email) + ": (\\d+)").matcher(serverOut);
        String c = null;
        while (m.find()) c = m.group(1);
        return c;
    }

    android.content.SharedPreferences prefs() { return app.getSharedPreferences("app", Context.MODE_PRIVATE); }

    /** Runs the main looper until the condition holds, as the app's network callbacks land there. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    /** Logs in through the app's Cloud client, as LoginActivity does, and stores the session. */
    void login(String account, String password, String roles) {
        boolean[] done = {false};
        Cloud.UserCb cb = new Cloud.UserCb() {
            public void onOk(long uid, String acc, String nick, String r) {
                Pref.setRoles(app, r); Pref.setSession(app, uid, acc, nick); done[0] = true; }
            public void onFail(String msg) {
                throw new AssertionError(msg); }
        };
        if (mailedCode(account + "@mail.test") == null) {
            Cloud.sendCode(account + "@mail.test", new Cloud.Cb() {
                public void onOk(org.json.JSONObject r) {} public void onFail(String m) {} });
            waitFor("code", () -> mailedCode(account + "@mail.test") != null);
            Cloud.register(account, User.sha256(password), "昵称" + account, roles, account + "@mail.test",
                    mailedCode(account + "@mail.test"), cb);
        } else Cloud.login(account, User.sha256(password), cb);
        waitFor("login " + account, () -> done[0]);
    }

    /** Presses a button of the latest dialog and lets its handler run. */
    static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the latest list dialog and lets its handler run. */
    static void pick(int index) {
        android.widget.ListView lv = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the fields of the latest dialog's own view in order and presses its positive button. */
    static void fillDialog(String... texts) {
        android.view.ViewGroup custom = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        android.view.View v = custom.getChildAt(0);
        for (int i = 0; i < texts.length; i++)
            ((android.widget.TextView) (v instanceof android.widget.TextView ? v : ((android.view.ViewGroup) v).getChildAt(i))).setText(texts[i]);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Lays out a list so that its rows exist as views. */
    static androidx.recyclerview.widget.RecyclerView list(android.view.View root, int id) {
        androidx.recyclerview.widget.RecyclerView rv = root.findViewById(id);
        int w = android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY);
        rv.measure(w, android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static androidx.recyclerview.widget.RecyclerView list(android.app.Activity a, int id) { return list(a.getWindow().getDecorView(), id); }

    static String text(android.view.View root, int id) { return ((android.widget.TextView) root.findViewById(id)).getText().toString(); }

    static String text(android.app.Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** Posts a form straight to the server, as another device or client would. */
    static org.json.JSONObject serverPost(String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2)
            sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/api.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
