/*
 * Robolectric tests that drive the deadlines widget through its data states: signed out, signed in
 * by a session cookie, refreshed from the page, offline with cached data, and holding a token the
 * server rejects. Every test starts from one deadlines widget placed in @Before. Any step that can
 * start a sync must be followed by settle(), because the sync, the redraws and the replies all
 * finish on other threads or later on the main looper. Rendering is checked by applying the
 * RemoteViews that WidgetUpdater builds and searching the views' content descriptions, not their
 * text. StubServer is started once for the whole class, and stopping it is what produces the
 * offline state.
 */
package com.evdavan.app;

import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WidgetSyncer;

@RunWith(RobolectricTestRunner.class)
public class WidgetDataTest {
    /**
     * Owner id that the stored token and the page's state reply must both report once the session
     * cookie has been exchanged.
     */
    static final String MARYAM = "5b1f3c2a-7d4e-4a91-9c3b-2e8f6a0d1b47";
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Id of the deadlines widget that is created fresh before each test.
     */
    int widget;

    @ClassRule
    public static final StubServer STUB = new StubServer();

    @Before
    public void placeDeadlinesWidget() throws Exception {
        // The shadow adds a widget with this provider and layout and returns its id; settle() then
        // lets any sync or redraw started by the placement finish before a test reads prefs.
        widget = shadowOf(manager).createWidget(DeadlinesWidget.class, R.layout.widget_root);
        settle();
    }

    /** Waits for the sync worker, the redraws and the replies posted to the main thread. */
    static void settle() throws Exception {
        // Blocking on an empty task returns once the tasks queued before it have run, provided the
        // executor runs them in order; the worker is drained first, then the redraw executor, then
        // the main looper.
        WidgetSyncer.worker.submit(() -> { }).get();
        AppWidgetHelper.refreshExecutor.submit(() -> { }).get();
        Pages.idle();
    }

    /**
     * Depth-first search for a visible view whose content description contains the text; a hidden
     * group is still searched, so a visible child under a hidden parent counts as shown.
     */
    static boolean shows(View view, String text) {
        CharSequence description = view.getContentDescription();
        if (view.getVisibility() == View.VISIBLE && description != null && description.toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Builds the views for the given width and height and inflates them into a throwaway parent,
     * bypassing AppWidgetManager, so each size can be checked without changing the widget's
     * options.
     */
    View draw(float width, float height) {
        return WidgetUpdater.buildRemoteViews(new WidgetUpdater.WidgetContext(app, widget, AppWidgetHelper.DEADLINES_KIND),
                width, height).apply(app, new FrameLayout(app));
    }

    /**
     * Sets the session cookie before launch with no deep link; the first test shows this is enough
     * for a token owner and summary to be stored once settled.
     */
    MainActivity signedIn() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.BASE_URL, "dadras_session=s-maryam-7f3a");
        MainActivity activity = launch(null);
        settle();
        return activity;
    }

    @Test
    public void sessionCookieBringsTokenSummaryAndNearestDeadline() throws Exception {
        assertEquals(WidgetPrefs.STATUS_SIGNED_OUT, WidgetPrefs.getStatus(app));
        // Before sign-in, the large 250x240 card shows the signed-out placeholder text.
        assertTrue(shows(draw(250, 240), "مهلت\u200cها اینجا دیده می\u200cشود"));
        signedIn();
        assertEquals(MARYAM, WidgetPrefs.getTokenOwner(app));
        JSONObject deadlines = WidgetPrefs.getSummary(app).getJSONObject("deadlines");
        assertEquals(2, deadlines.getInt("week"));
        assertEquals(3, deadlines.getJSONArray("items").length());
        assertEquals("جلسهٔ مطالبه", deadlines.getJSONArray("items").getJSONObject(0).getString("short"));
        assertEquals(WidgetPrefs.STATUS_OK, WidgetPrefs.getStatus(app));
        // At the low 250x50 size the full title of the nearest deadline is still shown, while the
        // items' "short" field carries the shorter label.
        assertTrue(shows(draw(250, 50), "جلسهٔ دادرسی مطالبهٔ وجه"));
        // getViewFor reads what was really pushed to the host, not a local draw, so this proves an
        // update reached the widget after sign-in.
        assertTrue(shows(shadowOf(manager).getViewFor(widget), "مطالبه"));
    }

    @Test
    public void refreshFromThePageAnswersTheNewState() throws Exception {
        MainActivity activity = signedIn();
        long before = WidgetPrefs.getSummaryTime(app);
        // The pause makes the refreshed summaryAt strictly later than `before`, assuming
        // millisecond timestamps.
        Thread.sleep(5);
        // send delivers the message as if the page posted it and returns a collector of replies;
        // settle() is needed before last() because the state reply follows the asynchronous
        // refresh.
        Pages.Replies replies = send(activity, "{\"type\":\"widgets:refresh\"}");
        settle();
        JSONObject state = replies.last();
        assertEquals("widgets:state", state.getString("type"));
        assertEquals(WidgetPrefs.STATUS_OK, state.getString("status"));
        assertEquals(MARYAM, state.getString("owner"));
        assertTrue(state.getLong("summaryAt") > before);
        // "placed" lists the widgets on the home screen; the only one here is the deadlines widget
        // from @Before.
        assertEquals(AppWidgetHelper.DEADLINES_KIND, state.getJSONArray("placed").getJSONObject(0).getString("kind"));
    }

    @Test
    public void stubStoppedMeansOfflineWithCachedData() throws Exception {
        signedIn();
        // The server is shared by the class, so finally restarts it even when an assertion fails;
        // otherwise later tests would run offline.
        StubServer.stop();
        try {
            WidgetSyncer.refreshAsync(app, null);
            settle();
            assertEquals(WidgetPrefs.STATUS_OFFLINE, WidgetPrefs.getStatus(app));
            View shown = draw(420, 240);
            assertTrue(shows(shown, "جلسهٔ دادرسی مطالبهٔ وجه"));
            // The offline label is a prefix that other text follows, which is why only the prefix
            // is matched.
            assertTrue(shows(shown, "آفلاین، "));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void unknownTokenIsClearedAndSignInCardShown() throws Exception {
        // A token the stub never issued: the refresh's rejection must clear it and return to the
        // signed-out state.
        WidgetPrefs.saveToken(app, "not-a-token-the-server-gave", MARYAM);
        WidgetSyncer.refreshAsync(app, null);
        settle();
        assertNull(WidgetPrefs.getToken(app));
        assertEquals(WidgetPrefs.STATUS_SIGNED_OUT, WidgetPrefs.getStatus(app));
        // Same 250x240 size as the first test, now showing the sign-in card.
        assertTrue(shows(draw(250, 240), "باز کردن دادرس"));
    }

    @Test
    public void refreshSettingSchedulesOrCancelsTheJob() throws Exception {
        // No sign-in is needed for settings, and no settle() follows send: the scheduler is read
        // directly after each message is handled.
        MainActivity activity = launch(null);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A refresh of 0 leaves no pending job.
        send(activity, "{\"type\":\"widgets:settings\",\"settings\":{\"refresh\":0}}");
        assertNull(scheduler.getPendingJob(WidgetJob.JOB_ID));
        send(activity, "{\"type\":\"widgets:settings\",\"settings\":{\"refresh\":30,\"wifi\":true}}");
        JobInfo job = scheduler.getPendingJob(WidgetJob.JOB_ID);
        assertNotNull(job);
        // A refresh of 30 becomes 30 × 60,000 = 1,800,000 ms, and wifi true asks for an unmetered
        // network.
        assertEquals(30 * 60_000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    }
}
