/*
 * Recognises links with the app's own scheme and acts on them by host: theme stores new colours
 * and a wanted icon and then reapplies the theme, lock starts the passcode set-up through
 * UnlockGate, notifications asks for permission, and any other host is ignored.
 */
package com.evdavan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import unnamed.AppIconManager;

/** The page's dadras-app:// links, which act on the app instead of loading. */
public final class DeepLinks {
    public static final String SCHEME = "dadras-app";

    /** The uri itself when it is an app link, else null. */
    public static Uri toAppLink(Uri uri) {
        // A null uri or any other scheme gives null, so the result doubles as the is-app-link
        // test.
        return uri != null && SCHEME.equals(uri.getScheme()) ? uri : null;
    }

    public static void handleDeepLink(MainActivity activity, Uri uri) {
        // getHost is read without a null check, so the uri must be non-null, as any uri toAppLink
        // returns is.
        String host = uri.getHost();
        if ("theme".equals(host)) {
            // The same as the bridge's theme message
            ThemePalette.applyFromUri(activity, uri);
            AppIconManager.setWantedIcon(activity, uri.getQueryParameter("pl"));
            activity.applyTheme();
        } else if ("lock".equals(host)) {
            UnlockGate.openLockSettings(activity, uri);
        } else if ("notifications".equals(host)) {
            activity.requestNotificationPermission();
        }
    }

    /** This app's notification settings; nothing happens when the system has no such screen. */
    public static void openNotificationSettings(Activity activity) {
        // startActivity throws when no activity handles the action; the catch swallows that and
        // any other exception.
        try {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        } catch (Exception ignored) {
        }
    }
}
