/*
 * Central helpers for the app's home-screen widgets. They find placed widget instances across the
 * five provider classes, map each kind to its provider, and redraw the widgets either directly or
 * through a single-thread executor that merges overlapping requests. The class also builds
 * Persian-numeral labels and does Tehran-local day arithmetic for the data widgets. It parses ISO
 * timestamps, picks which shortcut buttons a shortcuts instance shows from its stored options, and
 * builds a JSON snapshot of placed widgets and global settings. All state is static, so every
 * caller of requestRefresh shares the executor and the queued flag.
 */
package com.evdavan.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared helpers for home-screen widgets. */
public final class AppWidgetHelper {
    /** Widget kind identifiers. */
    public static final String DEADLINES_KIND = "deadlines";
    public static final String THREADS_KIND = "threads";
    public static final String QUOTA_KIND = "quota";
    public static final String ASK_KIND = "ask";
    public static final String SHORTCUTS_KIND = "shortcuts";

    /**
     * Having one thread means refresh runs never overlap, and each call to updateAllWidgets
     * finishes before the next one starts.
     */
    public static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /** Coalesces bursts of refresh requests. */
    public static final AtomicBoolean refreshQueued = new AtomicBoolean(false);
    /**
     * This order sets the order of the pairs from listWidgetInstances. Each entry must have a case
     * in widgetClassForKind, otherwise a null class reaches ComponentName.
     */
    public static final String[] ALL_KINDS = {ASK_KIND, SHORTCUTS_KIND, DEADLINES_KIND, THREADS_KIND, QUOTA_KIND};
    /**
     * All offset lookups use this zone, so day boundaries follow Tehran wall-clock time as the
     * platform's zone data defines it.
     */
    public static final TimeZone TEHRAN_ZONE = TimeZone.getTimeZone("Asia/Tehran");
    /**
     * Groups 1 to 5 hold year, month, day, hour and minute, and group 6 holds the optional
     * seconds. The fraction is matched but not captured. Group 7 holds Z or a signed hhmm offset,
     * with or without a colon. The pattern has no anchors.
     */
    public static final Pattern ISO_DATE_PATTERN = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?");

    /** Whether any data-driven widget is currently placed. */
    public static boolean hasDataWidgets(Context context) {
        // Each pair is [kind, id], so widget[0] is the kind.
        for (String[] widget : listWidgetInstances(context)) if (isDataWidgetKind(widget[0])) return true;
        return false;
    }

    /** A launcher button a shortcuts widget can show. */
    public static final class ShortcutItem {
        public final String key;
        public final String title;
        public final String route;
        public final int iconRes;

        public ShortcutItem(String key, String title, String route, int iconRes) {
            this.key = key;
            this.title = title;
            this.route = route;
            this.iconRes = iconRes;
        }
    }

    /**
     * This is the default set when nothing valid is saved and the set option is not "calc". It has
     * nine items, but resolveShortcuts caps the list at eight, so the last one (support) is left
     * out of the default.
     */
    public static final ShortcutItem[] MAIN_SHORTCUTS = {
            new ShortcutItem("ask", "\u067e\u0631\u0633\u0634 \u062a\u0627\u0632\u0647", "/assistant", R.drawable.ic_ask),
            new ShortcutItem("matters", "\u067e\u0631\u0648\u0646\u062f\u0647\u200c\u0647\u0627", "/matters", R.drawable.ic_matters),
            new ShortcutItem("deadlines", "\u0645\u0647\u0644\u062a \u062f\u0627\u062f\u0631\u0633\u06cc", "/tools/court-deadlines", R.drawable.ic_deadlines),
            new ShortcutItem("tools", "\u0627\u0628\u0632\u0627\u0631\u0647\u0627", "/tools", R.drawable.ic_tools),
            new ShortcutItem("library", "\u06a9\u062a\u0627\u0628\u062e\u0627\u0646\u0647", "/library", R.drawable.ic_library),
            new ShortcutItem("saved", "\u0630\u062e\u06cc\u0631\u0647\u200c\u0647\u0627", "/saved", R.drawable.ic_saved),
            new ShortcutItem("notifications", "\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627", "/notifications", R.drawable.ic_notifications),
            new ShortcutItem("dashboard", "\u0645\u06cc\u0632 \u06a9\u0627\u0631", "/dashboard", R.drawable.ic_dashboard),
            new ShortcutItem("support", "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc", "/support", R.drawable.ic_support),
    };

    /**
     * These are eight items, so the whole set fits under the cap. None of their keys overlap with
     * the main set, although court-deadlines shares a route with the main "deadlines" item.
     */
    public static final ShortcutItem[] CALCULATOR_SHORTCUTS = {
            new ShortcutItem("court-deadlines", "\u0645\u0647\u0644\u062a\u200c\u0647\u0627", "/tools/court-deadlines", R.drawable.ic_deadlines),
            new ShortcutItem("mehrieh-calculator", "\u0645\u0647\u0631\u06cc\u0647", "/tools/mehrieh-calculator", R.drawable.ic_calculator),
            new ShortcutItem("diya-calculator", "\u062f\u06cc\u0647", "/tools/diya-calculator", R.drawable.ic_calculator),
            new ShortcutItem("inheritance-calculator", "\u0627\u0631\u062b", "/tools/inheritance-calculator", R.drawable.ic_calculator),
            new ShortcutItem("court-fee-calculator", "\u0647\u0632\u06cc\u0646\u0647\u0654 \u062f\u0627\u062f\u0631\u0633\u06cc", "/tools/court-fee-calculator", R.drawable.ic_calculator),
            new ShortcutItem("attorney-fee-calculator", "\u062d\u0642\u200c\u0627\u0644\u0648\u06a9\u0627\u0644\u0647", "/tools/attorney-fee-calculator", R.drawable.ic_calculator),
            new ShortcutItem("late-payment-calculator", "\u062e\u0633\u0627\u0631\u062a \u062a\u0623\u062e\u06cc\u0631", "/tools/late-payment-calculator", R.drawable.ic_calculator),
            new ShortcutItem("stamp-duty-calculator", "\u062a\u0645\u0628\u0631", "/tools/stamp-duty-calculator", R.drawable.ic_calculator),
    };

    /** Whether a kind is a data-driven widget (deadlines, threads or quota). */
    public static boolean isDataWidgetKind(String kind) {
        return DEADLINES_KIND.equals(kind) || THREADS_KIND.equals(kind) || QUOTA_KIND.equals(kind);
    }

    /**
     * Day-count label (past, today, tomorrow or N days), Persian numerals.
     */
    public static String formatDaysFromNow(int days) {
        // Every negative count gets the same label, whatever its size.
        if (days < 0) return "\u06af\u0630\u0634\u062a\u0647";
        if (days == 0) return "\u0627\u0645\u0631\u0648\u0632";
        if (days == 1) return "\u0641\u0631\u062f\u0627";
        return toPersianDigits(days) + " \u0631\u0648\u0632";
    }

    /**
     * Relative "N minutes/hours/days ago" phrasing for the span between two moments,
     * Persian numerals.
     */
    public static String formatTimeAgo(long targetMs, long nowMs) {
        // Division truncates and future targets clamp to zero. For example, 119,999 ms gives 1
        // minute, 90 minutes gives 1 hour and 47 hours gives 1 day.
        long diffMin = Math.max(0, (nowMs - targetMs) / 60000L);
        if (diffMin < 1) return "\u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627";
        if (diffMin < 60) return toPersianDigits(diffMin) + " \u062f\u0642\u06cc\u0642\u0647 \u067e\u06cc\u0634";
        long diffHour = diffMin / 60;
        if (diffHour < 24) return toPersianDigits(diffHour) + " \u0633\u0627\u0639\u062a \u067e\u06cc\u0634";
        long diffDays = diffHour / 24;
        return toPersianDigits(diffDays) + " \u0631\u0648\u0632 \u067e\u06cc\u0634";
    }

    /**
     * Each ASCII digit becomes the character at U+06F0 plus that digit, and any other character
     * passes through unchanged. For example, -12 becomes a minus sign followed by U+06F1 and
     * U+06F2. A null value becomes the text "null" through String.valueOf.
     */
    public static String toPersianDigits(Object value) {
        String in = String.valueOf(value);
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append((char) ('\u06F0' + (c - '0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Whole days between two epoch-ms moments in Tehran. */
    public static int daysBetween(long fromMs, long toMs) {
        // The result is positive when fromMs falls on a later Tehran day than toMs. Both moments
        // are reduced to calendar days first, so 23:59 and 00:01 on the next day differ by one.
        return (int) (epochDay(fromMs) - epochDay(toMs));
    }

    public static long epochDay(long ms) {
        // Adding the zone offset at that instant turns UTC into Tehran wall-clock milliseconds.
        // Dividing by the length of a day then counts local calendar days from the epoch.
        long local = ms + TEHRAN_ZONE.getOffset(ms);
        long day = local / 86_400_000L;
        // Java division truncates toward zero, so this step floors negative values. For example,
        // local = -1 gives day -1, not 0.
        if (local < 0 && local % 86_400_000L != 0) day -= 1;
        return day;
    }

    /** One minute past the next Tehran midnight after the given moment, as epoch ms. */
    public static long endOfDayMillis(long ms) {
        long localDay = epochDay(ms);
        // This is the next local day's midnight treated as if it were UTC. Subtracting Tehran's
        // offset turns it into the real instant. For example, at +3:30 the result is
        // (D+1)·86,400,000 − 12,600,000 + 60,000.
        long startOfDayUtc = (localDay + 1) * 86_400_000L;
        long localMidnightUtc = startOfDayUtc - TEHRAN_ZONE.getOffset(startOfDayUtc);
        return localMidnightUtc + 60_000L;
    }

    /**
     * Parses an ISO-8601 date-time with optional seconds, fraction and offset
     * (UTC when no offset is given); -1 when the text is null or does not match.
     */
    public static long parseIsoDateTime(String text) {
        if (text == null) return -1L;
        Matcher m = ISO_DATE_PATTERN.matcher(text);
        // Because find() is used rather than matches(), text before or after the date-time is
        // ignored.
        if (!m.find()) return -1L;
        String offset = m.group(7);
        TimeZone zone = TimeZone.getTimeZone("UTC");
        if (offset != null && !"Z".equals(offset)) {
            // GMT zone ids need the offset written as +hh:mm.
            String id = "GMT" + (offset.contains(":") ? offset : offset.substring(0, 3) + ":" + offset.substring(3));
            zone = TimeZone.getTimeZone(id);
        }
        Calendar c = Calendar.getInstance(zone);
        // clear() resets every field, including milliseconds, so the matched fraction is dropped
        // and the result is whole seconds.
        c.clear();
        // Calendar months start at zero, hence the minus one.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        return c.getTimeInMillis();
    }

    /** Every placed instance as [kind, appWidgetId] pairs. */
    public static List<String[]> listWidgetInstances(Context context) {
        List<String[]> placed = new ArrayList<>();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // If there is no manager, callers get an empty list and act as if no widgets are placed.
        if (manager == null) return placed;
        for (String kind : ALL_KINDS) {
            // There is one lookup per provider class, so the ids come back grouped by kind in
            // ALL_KINDS order.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, widgetClassForKind(kind)));
            if (ids != null) for (int id : ids) placed.add(new String[]{kind, String.valueOf(id)});
        }
        return placed;
    }

    /** @return the provider class for a kind, or null when unknown. */
    public static Class<?> widgetClassForKind(String kind) {
        // A switch on a null String throws NullPointerException instead of reaching the default
        // case.
        switch (kind) {
            case ASK_KIND: return AskWidget.class;
            case SHORTCUTS_KIND: return ShortcutsWidget.class;
            case DEADLINES_KIND: return DeadlinesWidget.class;
            case THREADS_KIND: return ThreadsWidget.class;
            case QUOTA_KIND: return QuotaWidget.class;
            default: return null;
        }
    }

    /** Redraws every placed widget. */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (String[] widget : listWidgetInstances(context)) {
            // The id was stored as a string in the pair, so it is parsed back to an int here.
            WidgetUpdater.updateWidget(context, manager, Integer.parseInt(widget[1]), widget[0]);
        }
    }

    /**
     * Redraws every widget on a single-threaded background executor,
     * coalescing overlapping requests into one queued run.
     */
    public static void requestRefresh(Context context) {
        // The task keeps only the application context, not the caller's possibly short-lived one.
        final Context appContext = context.getApplicationContext();
        // Only the first request while a run is pending adds a task; later requests return at
        // once.
        if (!refreshQueued.compareAndSet(false, true)) return;
        refreshExecutor.execute(() -> {
            // The flag is cleared before redrawing. A request that arrives during the redraw
            // therefore queues one more run, which shows data that changed mid-run.
            refreshQueued.set(false);
            updateAllWidgets(appContext);
        });
    }

    /** Resolves a shortcut key to its item (null if unknown). */
    public static ShortcutItem findShortcutByKey(String key) {
        // An unknown or null key matches nothing and returns null. Because no key appears in both
        // arrays, the search order never changes the result.
        for (ShortcutItem item : MAIN_SHORTCUTS) if (item.key.equals(key)) return item;
        for (ShortcutItem item : CALCULATOR_SHORTCUTS) if (item.key.equals(key)) return item;
        return null;
    }

    /** Shortcuts an instance shows: its saved picks, else up to eight items of the chosen default set. */
    public static List<ShortcutItem> resolveShortcuts(Context context, int appWidgetId) {
        JSONObject opts = WidgetPrefs.getOptions(context, appWidgetId);
        List<ShortcutItem> resolved = new ArrayList<>();
        // The array is null when the options have no items key.
        JSONArray items = opts.optJSONArray("items");
        if (items != null) {
            // Unknown keys and duplicates are skipped and do not count toward the eight. For
            // example, ["ask","bogus","ask","tools"] gives [ask, tools]. contains() works here
            // because the lookup returns the shared array instances.
            for (int i = 0; i < items.length() && resolved.size() < 8; i++) {
                ShortcutItem match = findShortcutByKey(items.optString(i));
                if (match != null && !resolved.contains(match)) resolved.add(match);
            }
        }
        // This is also reached when every saved key is unknown, so defaults replace an all-invalid
        // selection.
        if (resolved.isEmpty()) {
            // Any set value other than "calc", including a missing one, selects the main set.
            ShortcutItem[] defaults = "calc".equals(opts.optString("set")) ? CALCULATOR_SHORTCUTS : MAIN_SHORTCUTS;
            for (ShortcutItem def : defaults) {
                if (resolved.size() < 8) resolved.add(def);
            }
        }
        return resolved;
    }

    /**
     * Full admin state: placed instances with their options plus the global
     * settings.
     */
    public static JSONObject widgetStateJson(Context context) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        JSONArray placed = new JSONArray();
        for (String[] widget : listWidgetInstances(context)) {
            int id = Integer.parseInt(widget[1]);
            JSONObject item = new JSONObject().put("id", id).put("kind", widget[0]);
            BaseBundle opts = manager.getAppWidgetOptions(id);
            if (opts != null) {
                // The width uses the minimum-width option and the height uses the maximum-height
                // option. Missing keys read as 0.
                item.put("w", opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
                        .put("h", opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
            }
            item.put("options", WidgetPrefs.getOptions(context, id));
            placed.put(item);
        }
        long tokenAt = WidgetPrefs.getTokenTime(context);
        boolean hasToken = WidgetPrefs.getToken(context) != null;
        boolean dataWidget = hasDataWidgets(context);
        // A token is needed only when a data widget is placed and the token is either absent or
        // older than seven days (604,800,000 ms).
        boolean needsToken = dataWidget && (!hasToken
                || java.lang.System.currentTimeMillis() - tokenAt > 7L * 24 * 60 * 60 * 1000);
        // The && short-circuits, so isRequestPinAppWidgetSupported, which was added in API 26, is
        // called only on O or later. owner is JSON null when there is no token.
        return new JSONObject()
                .put("type", "widgets:state").put("placed", placed)
                .put("pinSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && manager.isRequestPinAppWidgetSupported())
                .put("api", Build.VERSION.SDK_INT)
                .put("lock", UnlockGate.isLockEnabled(context))
                .put("settings", WidgetPrefs.toJson(context))
                .put("token", hasToken).put("owner", hasToken ? WidgetPrefs.getTokenOwner(context) : JSONObject.NULL)
                .put("needsToken", needsToken).put("summaryAt", WidgetPrefs.getSummaryTime(context))
                .put("status", WidgetPrefs.getStatus(context));
    }
}
