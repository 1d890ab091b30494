/*
 * Robolectric tests of widget drawing, tap routing and per-widget options. Every widget kind is
 * drawn at four sizes, first with no data and then with a stored token and the summary built by
 * summary(), and each result must show enough images and, on wide sizes, drawn text. The tap test
 * follows a deadlines widget's click into the started intent and then into MainActivity to see the
 * route survive. The pin test sends the pin and delete broadcasts to a shortcuts widget and checks
 * what its stored options become. summary() places every time relative to the current clock, so
 * relative labels stay consistent whenever the tests run.
 */
package com.evdavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * One id used as the deadline's case_id, the thread id and the token owner; the tap test
     * expects it in the route.
     */
    static final String CASE = "0f0e0d0c-0b0a-4909-8807-060504030201";
    /**
     * Width-height pairs: a tiny 57x50 cell, a 250x50 strip, a 110x110 square and a 250x240 card;
     * the assertions in drawEveryKindAtEverySize depend on these widths falling on either side of
     * 100 and 200.
     */
    static final float[][] SIZES = {{57, 50}, {250, 50}, {110, 110}, {250, 240}};
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    static String iso(long ms) {
        // Locale.US keeps ASCII digits whatever the device locale, and the literal 'Z' is only
        // correct because the zone is set to UTC on the next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    static String summary() throws Exception {
        // Deadline due in 30 h (30 × 3,600,000 ms), thread updated 10 min ago (600,000 ms), quota
        // reset in one day (86,400,000 ms).
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("deadlines", new JSONObject().put("week", 2).put("items", new JSONArray().put(new JSONObject()
                        .put("due_at", iso(now + 30 * 3_600_000L)).put("title", "جلسهٔ دادرسی پروندهٔ ملکی")
                        .put("short", "جلسهٔ ملکی").put("kind", "hearing").put("date_label", "فردا")
                        .put("time_label", "۱۰:۰۰").put("case_short", "ملکی").put("scope", "case").put("case_id", CASE))))
                .put("threads", new JSONArray().put(new JSONObject().put("id", CASE).put("title", "چک برگشتی")
                        .put("short", "چک").put("preview", "برای چک برگشتی…").put("updated_at", iso(now - 600_000L))))
                .put("quota", new JSONObject().put("unlimited", false).put("percent_left", 10).put("plan_name", "پایه")
                        .put("approx_messages_left", 12).put("resets_at", iso(now + 86_400_000L)).put("credit_toman", 50000))
                .toString();
    }

    /**
     * The size list and the min/max bounds are filled with the same values, so the updater sees
     * one exact size however it reads the options; the casts truncate, e.g. 57.9 would become 57.
     */
    static Bundle sizeOptions(float w, float h) {
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(Arrays.asList(new SizeF(w, h))));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) w);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) w);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) h);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) h);
        return options;
    }

    /** Counts the image views that show a bitmap: drawn text, badges, gauges and icons. */
    static int shown(View view) {
        // A hidden view counts as zero and its children are not visited, unlike hasText, which
        // still searches below hidden groups.
        if (view.getVisibility() != View.VISIBLE) return 0;
        // Any drawable counts here, not only bitmaps.
        int count = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += shown(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    static boolean hasText(View view) {
        // Counted as text only when a bitmap carries a content description and is visible itself.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && view.getContentDescription() != null && view.getVisibility() == View.VISIBLE) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    void drawEveryKindAtEverySize() {
        // Each call creates a fresh widget per kind, so the second pass in the test uses new ids
        // rather than redrawing the old ones.
        for (String kind : AppWidgetHelper.ALL_KINDS) {
            // widgetClassForKind returns a wider type, hence the unchecked cast to a provider
            // class.
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider =
                    (Class<? extends AppWidgetProvider>) AppWidgetHelper.widgetClassForKind(kind);
            int id = shadowOf(manager).createWidget(provider, R.layout.widget_root);
            for (float[] size : SIZES) {
                // The options are stored before updateWidget runs, so the push to the host uses
                // this size; the local build that follows checks the same size directly.
                manager.updateAppWidgetOptions(id, sizeOptions(size[0], size[1]));
                WidgetUpdater.updateWidget(app, manager, id, kind);
                assertNotNull(shadowOf(manager).getViewFor(id));
                RemoteViews views = WidgetUpdater.buildRemoteViews(
                        new WidgetUpdater.WidgetContext(app, id, kind), size[0], size[1]);
                View shown = views.apply(app, new FrameLayout(app));
                String where = kind + " " + size[0] + "x" + size[1];
                // At the tiny size a card with no room for text shows just the background
                assertTrue(where, shown(shown) >= (size[0] > 100 ? 2 : 1));
                // Only the 250-wide sizes pass this test, so the strip and the large card must
                // each show at least one drawn text image.
                if (size[0] > 200) assertTrue(where, hasText(shown));
            }
        }
    }

    @Test
    public void everyKindDrawsAtEverySizeWithAndWithoutData() throws Exception {
        // Without a token or summary every kind still has to draw its empty state at every size.
        drawEveryKindAtEverySize();
        WidgetPrefs.saveToken(app, "token-1", CASE);
        WidgetPrefs.saveSummary(app, summary());
        drawEveryKindAtEverySize();
    }

    @Test
    public void tapOpensTheRouteAndTheAppKeepsIt() throws Exception {
        WidgetPrefs.saveToken(app, "token-1", CASE);
        WidgetPrefs.saveSummary(app, summary());
        // Token and summary are stored before the widget is created, so its deadline comes from
        // summary().
        int id = shadowOf(manager).createWidget(DeadlinesWidget.class, R.layout.widget_root);
        View shown = WidgetUpdater.buildRemoteViews(
                new WidgetUpdater.WidgetContext(app, id, AppWidgetHelper.DEADLINES_KIND), 110, 110)
                .apply(app, new FrameLayout(app));
        // The root background view carries the click; performClick fires its intent, which the
        // shadow records as the next started activity.
        shown.findViewById(android.R.id.background).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The deadline's scope is "case" with a case_id, so the route points to that case with the
        // deadlines tab selected.
        assertEquals("https://webapp.example/matters/case/" + CASE + "?tab=deadlines", open.getDataString());

        // Launching with that data string must keep both the path and the tab query in the loaded
        // page.
        MainActivity activity = Pages.launch(open.getDataString());
        Uri loaded = Uri.parse(Pages.loadedUrl(activity));
        assertEquals("/matters/case/" + CASE, loaded.getPath());
        assertEquals("deadlines", loaded.getQueryParameter("tab"));
    }

    @Test
    public void pinStoresOptionsAndDeleteDropsThem() {
        int id = shadowOf(manager).createWidget(ShortcutsWidget.class, R.layout.widget_root);
        // Creating the widget alone is enough for WidgetPrefs to know its id.
        assertTrue(WidgetPrefs.isKnown(app, id));
        // The options name an unknown item "nope"; the stored result keeps the set and only the
        // known "tools" item.
        new ShortcutsWidget().onReceive(app, new Intent(app, ShortcutsWidget.class)
                .setAction("com.evdavan.app.widgets.PINNED")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("dadras_options", "{\"set\":\"calc\",\"items\":[\"tools\",\"nope\"]}"));
        assertEquals("{\"set\":\"calc\",\"items\":[\"tools\"]}", WidgetPrefs.getOptions(app, id).toString());
        // The remaining item resolves to its route.
        assertEquals("/tools", AppWidgetHelper.resolveShortcuts(app, id).get(0).route);

        // The deleted broadcast resets the options to an empty object and forgets the id.
        new ShortcutsWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals("{}", WidgetPrefs.getOptions(app, id).toString());
        assertFalse(WidgetPrefs.isKnown(app, id));
    }
}
