/*
 * Keeps two pieces of process-wide static state: pendingCallback, set just before UnlockActivity
 * is started for REQUEST_CODE and consumed by onUnlockResult, and unlockedAt, the elapsedRealtime
 * of the last unlock, which isUnlockedRecently compares against GRACE_MS. Only one request can
 * wait at a time; a new request replaces an unanswered callback.
 */
package com.evdavan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import unnamed.PasscodeManager;

/** Opens the unlock screen for result and hands its answer to the one waiting callback. */
public final class UnlockGate {
    public static final int REQUEST_CODE = 4101;
    /** An activity recreated within this time after an unlock (rotation, renderer crash) is let in. */
    public static final long GRACE_MS = 5_000L;

    public interface UnlockCallback {
        void onResult(boolean success);
    }

    public static UnlockCallback pendingCallback;
    /**
     * 0 means no unlock yet; elapsedRealtime is unaffected by wall-clock changes.
     */
    public static long unlockedAt;

    public static boolean isLockEnabled(Context context) {
        return PasscodeManager.hasPasscode(context);
    }

    public static boolean isUnlockedRecently() {
        // With unlockedAt at 100000 ms, a check at 104999 passes and one at 105000 fails.
        return unlockedAt != 0L && SystemClock.elapsedRealtime() - unlockedAt < GRACE_MS;
    }

    public static void markUnlocked() {
        unlockedAt = SystemClock.elapsedRealtime();
    }

    public static void requestUnlock(Activity activity, UnlockCallback callback) {
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(activity, UnlockActivity.class), REQUEST_CODE);
    }

    /** Answers the waiting callback once: true only for RESULT_OK. */
    public static void onUnlockResult(int resultCode) {
        final UnlockCallback callback = pendingCallback;
        // Cleared before calling, so a second result, or one with nothing waiting, calls nobody.
        pendingCallback = null;
        if (callback != null) callback.onResult(resultCode == Activity.RESULT_OK);
    }

    /** dadras-app://lock: the unlock screen in its set-up mode; a change is told to the page. */
    public static void openLockSettings(MainActivity activity, Uri link) {
        // Only a RESULT_OK answer acts: it starts the grace window, then lets the screenshot
        // policy, the page and the widgets see the new lock state.
        pendingCallback = changed -> {
            if (!changed) return;
            markUnlocked();
            activity.updateScreenshotPolicy();
            activity.syncAppState();
            AppWidgetHelper.requestRefresh(activity);
        };
        activity.startActivityForResult(
                new Intent(activity, UnlockActivity.class).setData(link), REQUEST_CODE);
    }
}
