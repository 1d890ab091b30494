/*
 * Links the app to a browser session through a Custom Tab and a random one-time state.
 * startHandoff and startGoogleSignIn each make a fresh state, save it with its creation time in
 * private preferences, and open a Custom Tab whose address carries it; if no tab opens, the saved
 * state is removed. When the browser returns, consumeHandoffCode accepts the URI only if it has
 * the handoff scheme and host, a matching state under five minutes old and a non-empty code. It
 * then builds a completion URL from that code. Each start overwrites the pending state and each
 * consume clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.security.SecureRandom;

/** Hands the session over to the browser through a Custom Tab and checks the returned state. */
public final class BrowserHandoff {
    public static final String PREFS = "dadras_handoff";
    public static final String KEY_TRIED = "tried";
    public static final String KEY_STATE = "state";
    public static final String KEY_AT = "at";
    /**
     * 5 × 60 × 1000 = 300,000 ms, computed in int and widened to long.
     */
    public static final long STATE_TTL_MS = 5 * 60 * 1000;

    public static String consumeHandoffCode(Activity activity, Uri data) {
        if (!isHandoffUri(data)) return null;
        SharedPreferences p = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String expected = p.getString(KEY_STATE, null);
        long at = p.getLong(KEY_AT, 0);
        // The state is cleared before any check, so a rejected or repeated URI can never match the
        // same state a second time.
        p.edit().remove(KEY_STATE).remove(KEY_AT).apply();   // one-shot, always clear
        String gotState = data.getQueryParameter("state");
        String code = data.getQueryParameter("code");
        if (expected == null || !expected.equals(gotState)) return null;
        // With the state saved at 1,000,000 ms, a return at 1,300,000 passes and one at 1,300,001
        // is rejected.
        if (System.currentTimeMillis() - at > STATE_TTL_MS) return null;
        if (code == null || code.isEmpty()) return null;
        return Uri.parse("https://app.example/api/app-handoff/complete")
                .buildUpon()
                .appendQueryParameter("code", code)
                .appendQueryParameter("next", "/assistant")
                .build()
                .toString();
    }

    public static boolean isHandoffUri(Uri data) {
        return data != null
                && "example-app".equals(data.getScheme())
                && "handoff".equals(data.getHost());
    }

    public static void startHandoff(Activity activity, int toolbarColor) {
        SharedPreferences p = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Runs only once; the tried flag is never cleared.
        if (p.getBoolean(KEY_TRIED, false)) return;
        // 24 random bytes encode to exactly 32 Base64 characters, so dropping padding loses
        // nothing.
        byte[] buf = new byte[24];
        new SecureRandom().nextBytes(buf);
        String state = Base64.encodeToString(buf, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        // The tried flag is written together with the state, so it stays set even when the launch
        // below fails and only the state is removed.
        p.edit()
                .putBoolean(KEY_TRIED, true)
                .putString(KEY_STATE, state)
                .putLong(KEY_AT, System.currentTimeMillis())
                .apply();
        Uri dest = Uri.parse("https://app.example/api/app-handoff")
                .buildUpon()
                .appendQueryParameter("pkg", activity.getPackageName())
                .appendQueryParameter("state", state)
                .build();
        if (!launchCustomTab(activity, dest, toolbarColor)) {
            p.edit().remove(KEY_STATE).remove(KEY_AT).apply();
        }
    }

    public static boolean launchCustomTab(Activity activity, Uri url, int toolbarColor) {
        String pkg = CustomTabsClient.getPackageName(activity, null);
        if (pkg == null) return false;
        try {
            CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(toolbarColor)
                    .build();
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(colorParams)
                    .build();
            intent.intent.setPackage(pkg);
            intent.launchUrl(activity, url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike startHandoff, this method is not limited by the tried flag, so every call replaces
     * the pending state.
     */
    public static boolean startGoogleSignIn(Activity activity, int toolbarColor) {
        SharedPreferences p = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        byte[] buf = new byte[24];
        new SecureRandom().nextBytes(buf);
        String state = Base64.encodeToString(buf, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        p.edit()
                .putString(KEY_STATE, state)
                .putLong(KEY_AT, System.currentTimeMillis())
                .apply();
        // The handoff path with package and state becomes the value of the next parameter, so it
        // is percent-encoded again when appended below.
        String completeNext = Uri.parse("/api/app-handoff")
                .buildUpon()
                .appendQueryParameter("pkg", activity.getPackageName())
                .appendQueryParameter("state", state)
                .build()
                .toString();
        Uri url = Uri.parse("https://app.example/api/auth/google/start")
                .buildUpon()
                .appendQueryParameter("next", completeNext)
                .build();
        if (launchCustomTab(activity, url, toolbarColor)) return true;
        p.edit().remove(KEY_STATE).remove(KEY_AT).apply();
        return false;
    }
}
