package com.evdavan.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Push tokens and whether the app may post notifications. */
public final class PushNotifier {

    public interface TokenCallback {
        void onToken(String token);
    }

    /** True when push is configured for the app. */
    public static boolean isSupported() {
        return false;
    }

    /** Hands the callback the push token, or null, once, on the main thread. */
    public static void fetchToken(Context context, TokenCallback callback) {
        callback.onToken(null);
    }

    public static boolean areNotificationsAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
