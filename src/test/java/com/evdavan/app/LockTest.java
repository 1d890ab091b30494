/*
 * Robolectric tests of the app lock: the page turns it on or off through lock links, MainActivity
 * then starts UnlockActivity for a result, and the helpers below fill that screen in and hand its
 * result back. Time is advanced on the main looper clock, and the UnlockGate statics are cleared
 * before each test so an unlock from one test cannot carry over.
 */
package com.evdavan.app;

import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.PasscodeManager;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Before
    public void reset() {
        UnlockGate.unlockedAt = 0L;
        UnlockGate.pendingCallback = null;
    }

    static void wait(Duration duration) {
        // Runs main-looper tasks due within the duration, moving the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The unlock screen that the activity asked for, answered by the given passcodes. */
    static UnlockActivity prompt(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UnlockGate.REQUEST_CODE, asked.requestCode);
        // setup drives the screen through create, start and resume with the intent the activity
        // sent.
        return Robolectric.buildActivity(UnlockActivity.class, asked.intent).setup().get();
    }

    static void answer(MainActivity activity, UnlockActivity screen, String... codes) {
        for (String code : codes) screen.submit(code);
        // The screen's result code is passed back with null data.
        activity.onActivityResult(UnlockGate.REQUEST_CODE, shadowOf(screen).getResultCode(), null);
    }

    static MainActivity turnLockOn() {
        MainActivity activity = launch(null);
        // One-minute auto-lock with biometrics off; setup asks for the passcode twice.
        activity.handleUrlOverride(Uri.parse("dadras-app://lock?minutes=1&biometric=0"));
        UnlockActivity setup = prompt(activity);
        answer(activity, setup, "1234", "1234");
        assertTrue(setup.isFinishing());
        return activity;
    }

    @Test
    public void lockTurnedOnFromThePageAsksAtLaunch() {
        MainActivity activity = turnLockOn();
        assertTrue(UnlockGate.isLockEnabled(activity));
        assertEquals(1, PasscodeManager.getAutoLockMinutes(activity));
        assertEquals("1", Uri.parse(activity.buildStartUrl(null)).getQueryParameter("lock"));
        // The page is told the lock is on through an evaluated script.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("'dadras:app-lock','1'"));

        wait(Duration.ofSeconds(10));
        MainActivity relaunched = launch(null);
        UnlockActivity screen = prompt(relaunched);
        // A wrong code keeps the screen open.
        screen.submit("9999");
        assertFalse(screen.isFinishing());
        answer(relaunched, screen, "1234");
        // The right code finishes with RESULT_OK, the activity carries on and the recent unlock is
        // recorded.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(relaunched.isFinishing());
        assertTrue(UnlockGate.isUnlockedRecently());
    }

    @Test
    public void setupRefusesShortOrMismatchedPasscodes() {
        MainActivity activity = launch(null);
        activity.handleUrlOverride(Uri.parse("dadras-app://lock?minutes=7"));
        UnlockActivity setup = prompt(activity);
        setup.submit("12");
        setup.submit("1234");
        setup.submit("4321");
        // Too short, then a pair that differs: none of it sets a passcode.
        assertFalse(setup.isFinishing());
        assertFalse(PasscodeManager.hasPasscode(activity));
        answer(activity, setup, "5678", "5678");
        assertTrue(PasscodeManager.hasPasscode(activity));
        // 7 is not one of the offered minutes: the default stays
        assertEquals(5, PasscodeManager.getAutoLockMinutes(activity));
    }

    @Test
    public void fiveWrongPasscodesBlockInputForThirtySeconds() {
        turnLockOn();
        wait(Duration.ofSeconds(10));
        MainActivity activity = launch(null);
        UnlockActivity screen = prompt(activity);
        for (int i = 0; i < 5; i++) screen.submit("0000");
        // After five failures the field is disabled and the message shows the 30-second wait.
        assertFalse(screen.field.isEnabled());
        assertTrue(screen.messageView.getText().toString().contains("۳۰"));
        // Even the right code is refused while blocked.
        screen.submit("1234");
        assertFalse(screen.isFinishing());
        // The block runs on the wall clock: its end is moved into the past, as 30 s would
        PasscodeManager.prefs(screen).edit()
                .putLong(PasscodeManager.KEY_BLOCKED_UNTIL, System.currentTimeMillis() - 1L).apply();
        wait(Duration.ofSeconds(1));
        // Once the block has ended the field is enabled again and the message cleared, and the
        // right code then unlocks.
        assertTrue(screen.field.isEnabled());
        assertEquals("", screen.messageView.getText().toString());
        screen.submit("1234");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backOnThePromptEndsTheTask() {
        turnLockOn();
        wait(Duration.ofSeconds(10));
        MainActivity activity = launch(null);
        UnlockActivity screen = prompt(activity);
        screen.onBackPressed();
        // Back cancels the prompt, and a cancelled unlock finishes the activity.
        activity.onActivityResult(UnlockGate.REQUEST_CODE, shadowOf(screen).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoLockAfterTheChosenMinutesInBackground() {
        MainActivity activity = turnLockOn();
        activity.onStop();
        // Thirty seconds in the background stay under the one-minute limit, so no prompt starts.
        wait(Duration.ofSeconds(30));
        activity.onStart();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onStop();
        // 61 seconds exceed 60, so the next start asks again.
        wait(Duration.ofSeconds(61));
        activity.onStart();
        assertEquals(UnlockGate.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void lockTurnedOffWithTheRightPasscode() throws Exception {
        MainActivity activity = turnLockOn();
        WidgetPrefs.saveSettings(activity, new JSONObject().put("details", WidgetPrefs.DETAILS_AUTO));
        // With the lock on, the auto details setting hides details.
        assertFalse(WidgetPrefs.showDetails(activity));
        activity.handleUrlOverride(Uri.parse("dadras-app://lock?off=1"));
        UnlockActivity off = prompt(activity);
        off.submit("0000");
        // A wrong code leaves the passcode in place.
        assertTrue(PasscodeManager.hasPasscode(activity));
        answer(activity, off, "1234");
        assertFalse(UnlockGate.isLockEnabled(activity));
        // The right code turns the lock off, details show again and the start URL drops the lock
        // parameter.
        assertTrue(WidgetPrefs.showDetails(activity));
        assertNull(Uri.parse(activity.buildStartUrl(null)).getQueryParameter("lock"));
        // Only the app's own page may change the lock
        activity.webView.loadUrl("https://news.example/");
        activity.handleUrlOverride(Uri.parse("dadras-app://lock?minutes=1"));
        // From another host the lock link starts no prompt and the page is not replaced.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("https://news.example/", loadedUrl(activity));
    }
}
