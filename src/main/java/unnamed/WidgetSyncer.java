/*
 * Keeps app widget data in step with the server. fetchTokenWithCookie trades the web session
 * cookie for a widget token when the widget state asks for one, then always refreshes; refreshNow
 * fetches the summary with the stored token, records the outcome in WidgetPrefs and asks the
 * widgets and MainActivity to redraw. All network work shares one single-thread executor, so tasks
 * run one at a time in the order queued.
 */
package unnamed;

import android.content.Context;

import com.evdavan.app.AppWidgetHelper;
import com.evdavan.app.MainActivity;
import com.evdavan.app.UpdateManager;
import com.evdavan.app.WidgetPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fetches the data widgets' token (with the web session cookie) and their summary (with the
 * token) from the API host, on one worker thread.
 */
public final class WidgetSyncer {
    public static final String API = "https://app.example/api/app-widgets";
    /**
     * The refresh inside the token task therefore always sees the token that task has just saved.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Asks for a token when a data widget wants one (AppWidgetHelper.widgetStateJson's rule), then refreshes. */
    public static void fetchTokenWithCookie(Context context, String cookie) {
        if (cookie == null || cookie.isEmpty()) return;
        try {
            // A failure reading the widget state counts as no need, so nothing is fetched.
            if (!AppWidgetHelper.widgetStateJson(context).optBoolean("needsToken")) return;
        } catch (Exception e) {
            return;
        }
        final Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                HttpURLConnection conn = open(API + "/token");
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie", cookie);
                // Any other code leaves the stored token as it was; a missing token or owner field
                // is saved as null.
                if (conn.getResponseCode() == 200) {
                    JSONObject answer = new JSONObject(read(conn));
                    WidgetPrefs.saveToken(app, answer.optString("token", null), answer.optString("owner", null));
                }
                conn.disconnect();
            } catch (Exception ignored) {
                // no token this time; the refresh below reports the state
            }
            refreshNow(app, null);
        });
    }

    public static void refreshIfStale(Context context, long maxAgeMs) {
        // Stale means strictly older than maxAgeMs: with maxAgeMs 900000 and a summary saved
        // 1200000 ms ago, 1200000 > 900000 queues a refresh; an age of exactly 900000 does not.
        if (AppWidgetHelper.hasDataWidgets(context)
                && System.currentTimeMillis() - WidgetPrefs.getSummaryTime(context) > maxAgeMs) {
            refreshAsync(context, null);
        }
    }

    /** Refreshes off the main thread; done (may be null) runs whatever the outcome. */
    public static void refreshAsync(Context context, Runnable done) {
        final Context app = context.getApplicationContext();
        worker.execute(() -> refreshNow(app, done));
    }

    public static void refreshNow(Context app, Runnable done) {
        String token = WidgetPrefs.getToken(app);
        if (token == null) {
            WidgetPrefs.setStatus(app, WidgetPrefs.STATUS_SIGNED_OUT);
        } else {
            try {
                HttpURLConnection conn = open(API + "/summary");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                int code = conn.getResponseCode();
                if (code == 200) {
                    String body = read(conn);
                    // Parsed only to validate: a body that is not a JSON object throws, lands in
                    // the generic catch as STATUS_ERROR and is never saved.
                    new JSONObject(body);
                    WidgetPrefs.saveSummary(app, body);
                } else if (code == 401 || code == 403) {
                    WidgetPrefs.clearSession(app);
                } else {
                    WidgetPrefs.setStatus(app, WidgetPrefs.STATUS_ERROR);
                }
                conn.disconnect();
            } catch (IOException e) {
                WidgetPrefs.setStatus(app, WidgetPrefs.STATUS_OFFLINE);
            } catch (Exception e) {
                WidgetPrefs.setStatus(app, WidgetPrefs.STATUS_ERROR);
            }
        }
        // Reached on every path, the signed-out one included, so widgets redraw from whatever
        // status was just stored.
        AppWidgetHelper.requestRefresh(app);
        MainActivity.notifyWidgetsChanged();
        if (done != null) done.run();
    }

    public static HttpURLConnection open(String url) throws IOException {
        // No request is sent until getResponseCode is called; GET is used unless a method is set.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    public static String read(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            return UpdateManager.readStream(in);
        }
    }
}
