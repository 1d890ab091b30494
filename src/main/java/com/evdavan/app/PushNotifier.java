/*
 * Answers two questions for push: whether Firebase messaging can be used and what its token is,
 * and whether a notification posted now would be shown. The token fetch is asynchronous and
 * reports through TokenCallback.
 */
package com.evdavan.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/** Push through Firebase Cloud Messaging, and whether the app may post notifications. */
public final class PushNotifier {

    public interface TokenCallback {
        void onToken(String token);
    }

    /** True when Firebase is configured for the app. */
    public static boolean isSupported() {
        try {
            // getInstance throws IllegalStateException when the default Firebase app was never
            // initialised, which is the only thing this check tests.
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException notConfigured) {
            return false;
        }
    }

    /** Hands the callback the messaging token, or null, once, on the main thread. */
    public static void fetchToken(Context context, TokenCallback callback) {
        if (!isSupported()) {
            callback.onToken(null);
            return;
        }
        // The callback runs exactly once: null when Firebase is absent, when getToken throws, or
        // when the task fails; the token otherwise.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    ContextCompat.getMainExecutor(context),
                    task -> callback.onToken(task.isSuccessful() ? task.getResult() : null));
        } catch (RuntimeException unavailable) {
            callback.onToken(null);
        }
    }

    public static boolean areNotificationsAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so the app-level switch
        // alone decides.
        return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
