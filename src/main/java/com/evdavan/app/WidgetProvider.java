/*
 * Routes widget broadcasts by action: a pin confirmation saves the widget's options and draws it,
 * a refresh request starts a data sync, and everything else goes through the platform's dispatch
 * to onUpdate, option changes and deletion. onUpdate registers widgets it has not seen before, and
 * for data kinds starts a sync and the periodic job, then always draws through WidgetUpdater with
 * the subclass's kind.
 */
package com.evdavan.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import unnamed.WidgetSyncer;

/** What the five home-screen widgets share; each subclass names its kind. */
public abstract class WidgetProvider extends AppWidgetProvider {
    /** Sent by the launcher once a widget pinned through WidgetBridge.pinWidget is placed. */
    public static final String ACTION_PINNED = "com.evdavan.app.widgets.PINNED";

    public abstract String kind();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PINNED.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Without a widget id there is nothing to save or draw.
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            String options = intent.getStringExtra("dadras_options");
            try {
                // Options arrive as a JSON string; a null string saves nothing.
                if (options != null) WidgetPrefs.saveOptions(context, id, new JSONObject(options));
            } catch (Exception ignored) {
                // unreadable options: the widget keeps its defaults
            }
            // Draws just the pinned widget through the same path as a system update.
            onUpdate(context, AppWidgetManager.getInstance(context), new int[]{id});
        } else if (WidgetUpdater.ACTION_REFRESH.equals(action)) {
            // The refresh redraws every widget when it ends
            WidgetSyncer.refreshAsync(context, null);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // isKnown makes the first-sight work run once per widget id, however many updates
            // follow.
            if (!WidgetPrefs.isKnown(context, id)) {
                WidgetPrefs.markKnown(context, id);
                MainActivity.notifyWidgetsChanged();
                if (AppWidgetHelper.isDataWidgetKind(kind())) {
                    WidgetSyncer.refreshAsync(context, null);
                    WidgetJob.scheduleWidgetJob(context);
                }
            }
            WidgetUpdater.updateWidget(context, manager, id, kind());
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        // A change of options, such as a resize, redraws the widget without a sync.
        WidgetUpdater.updateWidget(context, manager, appWidgetId, kind());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only options are cleared here; the known mark set in onUpdate is left in place.
        WidgetPrefs.clearOptions(context, appWidgetIds);
    }
}
