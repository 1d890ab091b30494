/*
 * Robolectric tests of push handling. They cover the bridge's "push-token" reply with and without
 * a Firebase app, and the notification prompt on the first page, asked only once. They also check
 * that a new token makes the next "ready" fire a single push-check event, and that a received
 * message goes to the visible page as JavaScript or, while paused, to a notification. Each test
 * configures Firebase itself if it needs it, and every FirebaseApp is deleted afterwards, so the
 * unconfigured case really has none.
 */
package com.evdavan.app;

import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropFirebase() {
        // Without this, an app initialized by one test would still be there for the next, and the
        // "not configured" assertions would fail.
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) firebase.delete();
    }

    /** The app ships no Firebase project: the tests configure one of their own. */
    void configureFirebase() {
        // These options are enough for initializeApp, but no token comes back: even once
        // configured, the reply's token stays null.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setProjectId("stand-in").setApiKey("AIzaStandInKeyForTests000000000000000").setGcmSenderId("1").build());
    }

    static RemoteMessage message(String link) {
        // Title and body are fixed; the link varies per test to check which links reach the tap
        // intent.
        return new RemoteMessage.Builder("push@example").addData("title", "مهلت فردا")
                .addData("body", "جلسهٔ دادرسی ساعت ۱۰").addData("link", link).build();
    }

    PushService service() {
        // Creates the service without binding it, so the test can call its callbacks directly.
        return Robolectric.buildService(PushService.class).create().get();
    }

    @Test
    public void pushTokenTellsWhetherPushIsConfigured() throws Exception {
        MainActivity activity = launch(null);
        // With no Firebase app: token null, configured false and enabled false.
        JSONObject reply = send(activity, "{\"type\":\"push-token\"}").last();
        assertEquals("push-token", reply.getString("type"));
        assertTrue(reply.isNull("token"));
        assertFalse(reply.getBoolean("configured"));
        assertFalse(reply.getBoolean("enabled"));

        configureFirebase();
        Pages.Replies replies = send(activity, "{\"type\":\"push-token\"}");
        // After configuring, the reply may come later, so the test polls for it with
        // UpdateTest.until.
        UpdateTest.until(() -> !replies.messages.isEmpty());
        assertTrue(replies.last().getBoolean("configured"));
        assertTrue(replies.last().isNull("token"));
    }

    @Test
    public void firstPageAsksForNotificationsOnceWhenPushIsConfigured() {
        configureFirebase();
        MainActivity activity = launch(null);
        android.webkit.WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Committing the first page is what triggers the automatic permission request.
        client.onPageCommitVisible(activity.webView, "https://webapp.example/start");
        assertEquals(MainActivity.REQUEST_CODE_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_NOTIFICATIONS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // The automatic prompt never opens the settings, and is not asked again
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            assertFalse(Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(started.getAction()));
        }
        // A fresh activity does not prompt again, so the record of the first prompt outlives the
        // activity instance.
        MainActivity again = launch(null);
        shadowOf(again.webView).getWebViewClient().onPageCommitVisible(again.webView, "https://webapp.example/start");
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void newTokenFiresOnePushCheck() {
        MainActivity activity = launch(null);
        send(activity, "{\"type\":\"ready\"}");
        send(activity, "{\"type\":\"ready\"}");
        // getLastEvaluatedJavascript sees only the latest script, so each check covers the "ready"
        // just before it.
        assertFalse(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dadras:push-check"));
        // A new token arms exactly one push-check: the next "ready" fires it, and the one after
        // does not.
        service().onNewToken("new-token");
        send(activity, "{\"type\":\"ready\"}");
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dadras:push-check"));
        send(activity, "{\"type\":\"ready\"}");
        assertFalse(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dadras:push-check"));
    }

    @Test
    public void messageGoesToTheOpenPageOrToANotification() {
        MainActivity activity = launch(null);
        // With the page visible, the message arrives as a "dadras:push-arrived" script and no
        // notification is posted.
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, "https://webapp.example/assistant");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        service().onMessageReceived(message("https://webapp.example/matters/calendar"));
        Pages.idle();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dadras:push-arrived"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once paused, the same message becomes a notification whose tap opens MainActivity with
        // the link as its data.
        activity.onPause();
        service().onMessageReceived(message("https://webapp.example/matters/calendar"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("مهلت فردا", shadowOf(posted.get(0)).getContentTitle().toString());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Uri.parse("https://webapp.example/matters/calendar"), tap.getData());

        Pages.idle();
        // A link on another host still posts a notification, but its tap intent carries no data;
        // anyMatch is used because the list order isn't asserted.
        service().onMessageReceived(message("https://evil.example/"));
        posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        assertTrue(posted.stream().anyMatch(n -> shadowOf(n.contentIntent).getSavedIntent().getData() == null));
    }

    @Test
    public void notificationsLinkAsksAndAQuickDenialOpensSettings() {
        MainActivity activity = launch("https://webapp.example/settings");
        // The app's own link scheme asks for the permission. Unlike the automatic prompt, a denial
        // here opens this package's notification settings.
        activity.handleUrlOverride(Uri.parse("dadras-app://notifications"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_NOTIFICATIONS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
