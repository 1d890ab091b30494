/*
 * Builds the launcher's dynamic shortcuts from AppWidgetHelper.MAIN_SHORTCUTS, each opening
 * MainActivity at BASE_URL plus its route, and replaces the published set in one call.
 */
package com.evdavan.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppIconManager;
import unnamed.ShortcutInfoBuilderFactory;

/** The launcher's long-press shortcuts, bound to the launcher icon that is enabled now. */
public final class ShortcutHelper {

    public static void publishShortcuts(Context context) {
        // ShortcutManager exists from API 25 on; older systems get no shortcuts.
        if (Build.VERSION.SDK_INT < 25) return;
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) return;
        int max = manager.getMaxShortcutCountPerActivity();
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (AppWidgetHelper.ShortcutItem item : AppWidgetHelper.MAIN_SHORTCUTS) {
            // Items past the launcher's per-activity maximum are dropped in list order; with a
            // maximum of 4 and six items, the last two are left out.
            if (shortcuts.size() >= max) break;
            // setActivity ties each shortcut to the launcher component enabled now, and setClass
            // makes the VIEW intent explicit to MainActivity.
            shortcuts.add(ShortcutInfoBuilderFactory.createShortcutInfoBuilder(context, item.key)
                    .setShortLabel(item.title)
                    .setIcon(Icon.createWithResource(context, item.iconRes))
                    .setActivity(AppIconManager.getCurrentComponent(context))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.BASE_URL + item.route))
                            .setClass(context, MainActivity.class))
                    .build());
        }
        try {
            // setDynamicShortcuts replaces every earlier dynamic shortcut, so the list built here
            // is always the whole set.
            manager.setDynamicShortcuts(shortcuts);
        } catch (RuntimeException ignored) {
            // the launcher refused them (rate limit)
        }
    }
}
