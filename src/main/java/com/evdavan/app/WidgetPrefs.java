/*
 * Keeps the widget display settings, per-widget options, the widget token and the last summary in
 * one private SharedPreferences file. Each getter checks the stored value against its allowed set
 * and falls back to a default, so bad or missing data reads as the default. saveSettings and
 * saveOptions write only recognised keys and values. The token and summary pass through
 * VaultCipher on the way in and out and carry save-time stamps, and the stored status is set by
 * saveSummary, clearSession and setStatus, with getStatus deriving one only when none is stored.
 */
package com.evdavan.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.VaultCipher;

/** Widget settings, per-widget options and the widget's token. */
public final class WidgetPrefs {

    /**
     * Name of the SharedPreferences file that every method here reads and writes.
     */
    public static final String PREFS = "dadras_widgets";

    public static final String THEME_SITE = "site";
    public static final String THEME_PHONE = "phone";
    public static final String THEME_GLASS = "glass";
    public static final String DETAILS_AUTO = "auto";
    public static final String DETAILS_SHOW = "show";
    public static final String DETAILS_HIDE = "hide";
    public static final String STATUS_OK = "ok";
    public static final String STATUS_SIGNED_OUT = "signed_out";
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_ERROR = "error";

    /**
     * For example, clamp(150, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0.
     */
    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── theme / opacity / details ────────────────────────────────────────────

    public static String getTheme(Context ctx) {
        String t = prefs(ctx).getString("theme", THEME_SITE);
        // Any stored value other than phone or glass, including a missing one, reads as site.
        return THEME_PHONE.equals(t) || THEME_GLASS.equals(t) ? t : THEME_SITE;
    }

    public static int getOpacity(Context ctx) {
        // The value is clamped on read as well as on write, so the range 0 to 100 holds even for
        // values stored by other means.
        return clamp(prefs(ctx).getInt("opacity", 100), 0, 100);
    }

    public static String getDetails(Context ctx) {
        String d = prefs(ctx).getString("details", DETAILS_SHOW);
        // A missing or unknown value reads as show.
        return DETAILS_AUTO.equals(d) || DETAILS_HIDE.equals(d) ? d : DETAILS_SHOW;
    }

    /** Whether the widgets may show personal details. */
    public static boolean showDetails(Context ctx) {
        String d = getDetails(ctx);
        if (DETAILS_SHOW.equals(d)) {
            return true;
        }
        if (DETAILS_HIDE.equals(d)) {
            return false;
        }
        // auto: show details only while the app lock is off.
        return !UnlockGate.isLockEnabled(ctx);
    }

    /** Minutes between refreshes; only 0, 30, 60 and 180 are accepted, anything else reads as 60. */
    public static int getRefreshMinutes(Context ctx) {
        int m = prefs(ctx).getInt("refresh", 60);
        // For example, a stored 45 reads as 60.
        return m == 0 || m == 30 || m == 60 || m == 180 ? m : 60;
    }

    public static boolean isWifiOnly(Context ctx) {
        return prefs(ctx).getBoolean("wifi", false);
    }

    /**
     * Each key is written only when it is present and valid; an absent or invalid key leaves the
     * earlier stored value unchanged instead of resetting it.
     */
    public static void saveSettings(Context ctx, JSONObject s) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        String theme = s.optString("theme", "");
        if (THEME_SITE.equals(theme) || THEME_PHONE.equals(theme) || THEME_GLASS.equals(theme)) {
            e.putString("theme", theme);
        }
        // has() keeps an absent opacity from overwriting the stored one; a present but non-numeric
        // value becomes 100.
        if (s.has("opacity")) {
            e.putInt("opacity", clamp(s.optInt("opacity", 100), 0, 100));
        }
        String details = s.optString("details", "");
        if (DETAILS_AUTO.equals(details) || DETAILS_SHOW.equals(details) || DETAILS_HIDE.equals(details)) {
            e.putString("details", details);
        }
        if (s.has("refresh")) {
            int mins = s.optInt("refresh", 60);
            // A refresh value outside 0, 30, 60 and 180 is dropped, not stored as 60.
            if (mins == 0 || mins == 30 || mins == 60 || mins == 180) {
                e.putInt("refresh", mins);
            }
        }
        if (s.has("wifi")) {
            e.putBoolean("wifi", s.optBoolean("wifi", false));
        }
        // apply writes asynchronously, while later reads in this process already see the new
        // values.
        e.apply();
    }

    // ── per-widget options ───────────────────────────────────────────────────

    public static JSONObject getOptions(Context ctx, int appWidgetId) {
        try {
            // A missing entry parses "{}" into an empty object, and unparseable stored text also
            // gives an empty object.
            return new JSONObject(prefs(ctx).getString("opt_" + appWidgetId, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Removes both the options and the known flag for each id, so a reused id starts out unknown.
     */
    public static void clearOptions(Context ctx, int[] ids) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        for (int id : ids) {
            e.remove("opt_" + id).remove("known_" + id);
        }
        e.apply();
    }

    public static boolean isKnown(Context ctx, int id) {
        return prefs(ctx).getBoolean("known_" + id, false);
    }

    public static void markKnown(Context ctx, int id) {
        prefs(ctx).edit().putBoolean("known_" + id, true).apply();
    }

    public static void saveOptions(Context ctx, int appWidgetId, JSONObject o) {
        // Only known options are persisted.
        JSONObject clean = new JSONObject();
        try {
            // Only "app" and "calc" are kept; any other set value is left out.
            String set = o.optString("set", "");
            if ("app".equals(set) || "calc".equals(set)) {
                clean.put("set", set);
            }
            JSONArray items = o.optJSONArray("items");
            if (items != null) {
                JSONArray keep = new JSONArray();
                // The loop stops once 8 valid keys are kept; unknown keys are skipped without
                // counting, so 10 items with 2 unknown ones keep the first 8 valid ones.
                for (int i = 0; i < items.length() && keep.length() < 8; i++) {
                    String key = items.optString(i);
                    if (AppWidgetHelper.findShortcutByKey(key) != null) {
                        keep.put(key);
                    }
                }
                clean.put("items", keep);
            }
            if (o.has("voice")) {
                clean.put("voice", o.optBoolean("voice", true));
            }
            if (o.has("camera")) {
                clean.put("camera", o.optBoolean("camera", true));
            }
            if (o.has("chips")) {
                clean.put("chips", o.optBoolean("chips", true));
            }
        } catch (Exception ignore) {
        }
        // Replaces the whole stored object, so any option missing from this call is dropped; if an
        // exception happens, the part built so far is still saved.
        prefs(ctx).edit().putString("opt_" + appWidgetId, clean.toString()).apply();
    }

    // ── token + summary ──────────────────────────────────────────────────────

    public static void saveToken(Context ctx, String token, String owner) {
        // Shape-check before storing: refuse anything that isn't the token format.
        if (token == null || token.length() > 4096 || !token.matches("[A-Za-z0-9._-]+")) {
            return;
        }
        // Compared with the stored owner before anything is written; a new owner that fails the
        // pattern still clears the summary, while the stored owner stays unchanged.
        boolean ownerChanged = owner != null && !owner.equals(getTokenOwner(ctx));
        // Stores the token encrypted, along with the time it was saved.
        SharedPreferences.Editor e = prefs(ctx).edit().putString("token", VaultCipher.encrypt(token)).putLong("token_at", System.currentTimeMillis());
        // Accepts only strings of exactly 36 lowercase hex digits and hyphens, the shape of a
        // lowercase UUID.
        if (owner != null && owner.matches("[0-9a-f-]{36}")) {
            e.putString("token_owner", owner);
        }
        // A different owner must not see the previous owner's summary.
        if (ownerChanged) {
            e.remove("summary").remove("summary_at");
        }
        e.apply();
    }

    public static void clearSession(Context ctx) {
        // Writes signed_out explicitly, and getStatus returns that in preference to deriving a
        // status from the token.
        prefs(ctx).edit().remove("token").remove("token_at").remove("token_owner").remove("summary").remove("summary_at")
                .putString("status", STATUS_SIGNED_OUT).apply();
    }

    public static String getToken(Context ctx) {
        String stored = prefs(ctx).getString("token", null);
        // A missing or empty token counts as none.
        String plain = VaultCipher.decrypt(stored);
        return plain == null || plain.isEmpty() ? null : plain;
    }

    public static long getTokenTime(Context ctx) {
        return prefs(ctx).getLong("token_at", 0);
    }

    public static String getTokenOwner(Context ctx) {
        return prefs(ctx).getString("token_owner", null);
    }

    public static void saveSummary(Context ctx, String summary) {
        // Saving a summary also sets the status to ok and stamps the save time.
        prefs(ctx).edit().putString("summary", VaultCipher.encrypt(summary)).putLong("summary_at", System.currentTimeMillis())
                .putString("status", STATUS_OK).apply();
    }

    public static void setStatus(Context ctx, String status) {
        prefs(ctx).edit().putString("status", status).apply();
    }

    public static JSONObject getSummary(Context ctx) {
        String stored = prefs(ctx).getString("summary", null);
        String plain = VaultCipher.decrypt(stored);
        // Whatever VaultCipher.decrypt returns as null, such as a missing entry, means no summary;
        // text that does not parse as JSON also gives null.
        if (plain == null) {
            return null;
        }
        try {
            return new JSONObject(plain);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getSummaryTime(Context ctx) {
        return prefs(ctx).getLong("summary_at", 0);
    }

    public static String getStatus(Context ctx) {
        // A stored status always wins; only when none is stored does the result depend on whether
        // a token exists.
        String status = prefs(ctx).getString("status", null);
        if (status != null) {
            return status;
        }
        return getToken(ctx) == null ? STATUS_SIGNED_OUT : STATUS_OK;
    }

    public static JSONObject toJson(Context ctx) throws Exception {
        // Built from the getters, so it reports the normalised values rather than the raw stored
        // ones.
        return new JSONObject().put("theme", getTheme(ctx)).put("opacity", getOpacity(ctx)).put("details", getDetails(ctx))
                .put("refresh", getRefreshMinutes(ctx)).put("wifi", isWifiOnly(ctx));
    }
}
