/*
 * Sends a form-encoded POST on a new background thread and delivers either the response body or an
 * error message to the callback on the main thread. Each call makes its own thread and connection,
 * and calls share no state.
 */
package selderia.notes;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** 表单 POST：后台线程发送，主线程回调。 */
public class HttpUtil {
    public interface Cb {
        void onResult(String body);
        void onError(String message);
    }

    public static void post(String url, Map<String, String> params, Cb cb) {
        // The handler is bound to the main looper, so results posted from the worker thread run on
        // the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    // Keys and values are URL-encoded as UTF-8 and joined with &, and a null value
                    // is sent as empty: {a:"1", b:null} becomes "a=1&b=".
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // The connection may take up to 10 s and each read up to 15 s before an exception
                // reaches onError.
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
                int code = c.getResponseCode();
                // For status 400 or higher the error body is read and still delivered through
                // onResult, so an HTTP error status alone does not call onError.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // getErrorStream can return null, which leaves the body as an empty string.
                if (in != null) try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    // Reading stops as soon as read returns 0 or -1.
                    for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                }
                c.disconnect();
                String body = buf.toString("UTF-8");
                main.post(() -> cb.onResult(body));
            } catch (Exception e) {
                // An exception without a message is reported by its simple class name instead.
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                main.post(() -> cb.onError(m));
            }
        }).start();
    }
}
