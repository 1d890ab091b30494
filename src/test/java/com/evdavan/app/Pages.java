/*
 * Helpers that drive MainActivity under Robolectric. launch builds the activity from an intent,
 * and send hands a JSON string to its onWebMessage as if the page at BASE_URL had posted it,
 * collecting replies in a Replies object. request builds a fake WebResourceRequest. Both launch
 * and send idle the main looper afterwards, so work the app posted shortly before is done when
 * they return.
 */
package com.evdavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helpers: the launcher's part, the page's part of the bridge. */
public final class Pages {

    /** Starts MainActivity from a launcher intent, or a VIEW intent for url, and runs its first frame. */
    public static MainActivity launch(String url) {
        // A null url gives the launcher intent; anything else is parsed and opened as a VIEW
        // intent.
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs main-looper tasks due within the next 100 ms; work posted with a longer delay stays
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The page sends a bridge message; what the app posts back is recorded. */
    public static Replies send(MainActivity activity, String json) {
        Replies replies = new Replies();
        activity.onWebMessage(activity.webView, new WebMessageCompat(json),
                Uri.parse(MainActivity.BASE_URL), true, replies);
        idle();
        return replies;
    }

    public static final class Replies extends JavaScriptReplyProxy {
        /**
         * Synchronized, so a test can poll the list while replies are being added.
         */
        public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        /**
         * Binary replies are dropped and never show up in messages.
         */
        @Override
        public void postMessage(byte[] arrayBuffer) {
        }

        public JSONObject last() throws Exception {
            // Returns null when nothing was posted, so a caller reading a field from it gets a
            // NullPointerException rather than a failed assertion.
            return messages.isEmpty() ? null : new JSONObject(messages.get(messages.size() - 1));
        }
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a GET with a gesture, no headers and no redirect; only the URL and the main-frame
        // flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
