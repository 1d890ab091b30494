package com.evdavan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import unnamed.WidgetSyncer;

/**
 * Handles the web page's "widgets:" commands and answers with the widget state.
 */
public final class WidgetBridge {

    /**
     * Receives the widget state as JSON text.
     */
    public interface WidgetReply {
        void onReply(String message);
    }

    /** True for commands addressed to the widgets. */
    public static boolean isWidgetCommand(String command) {
        return command != null && command.startsWith("widgets:");
    }

    /** Runs a widget command and answers through {@code reply}, either right away or once an asynchronous step
     * ("widgets:pin", "widgets:token", "widgets:refresh") has answered on its own. */
    public static void handleCommand(Context ctx, String command, JSONObject payload, WidgetReply reply) {
        // Set when an asynchronous step will answer later. Then the tail must not send a second
        // reply.
        boolean asyncAnswered = false;
        // Any exception, such as a null payload, still ends in a state reply below, unless an
        // asynchronous step has already been started.
        try {
            if ("widgets:configure".equals(command)) {
                int id = payload.optInt("id", 0);
                JSONObject options = payload.optJSONObject("options");
                // Options are saved only for a widget that is currently placed. An id of 0 counts
                // as no id.
                if (id != 0 && options != null && hasWidget(ctx, id)) {
                    WidgetPrefs.saveOptions(ctx, id, options);
                    AppWidgetHelper.requestRefresh(ctx);
                }
            } else if ("widgets:pin".equals(command)) {
                asyncAnswered = pinWidget(ctx, payload, reply);
            } else if ("widgets:settings".equals(command)) {
                JSONObject settings = payload.optJSONObject("settings");
                if (settings != null) {
                    WidgetPrefs.saveSettings(ctx, settings);
                    AppWidgetHelper.requestRefresh(ctx);
                    // Rescheduled so a new refresh interval or Wi-Fi setting takes effect.
                    WidgetJob.scheduleWidgetJob(ctx);
                }
            } else if ("widgets:forget".equals(command)) {
                WidgetPrefs.clearSession(ctx);
                AppWidgetHelper.requestRefresh(ctx);
            } else if ("widgets:token".equals(command)) {
                // saveToken silently drops a malformed token. The refresh below still runs and
                // answers with the resulting state.
                WidgetPrefs.saveToken(ctx, payload.optString("token", null), payload.optString("owner", null));
                AppWidgetHelper.requestRefresh(ctx);
                // Answer once the refresh with the new token has finished.
                WidgetSyncer.refreshAsync(ctx, () -> sendState(ctx, reply));
                asyncAnswered = true;
            } else if ("widgets:refresh".equals(command)) {
                // Answer once the refresh has finished.
                WidgetSyncer.refreshAsync(ctx, () -> sendState(ctx, reply));
                asyncAnswered = true;
            }
        } catch (Exception e) {
            // Falls through to answering with the current state.
        }
        if (!asyncAnswered) {
            sendState(ctx, reply);
        }
    }

    /** Is this widget id one of ours? */
    public static boolean hasWidget(Context ctx, int id) {
        for (String[] instance : AppWidgetHelper.listWidgetInstances(ctx)) {
            // instance[1] holds the widget id as text, so the id is compared as a string.
            if (instance[1].equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /** Asks the launcher to pin a widget of the requested kind (API 26+) and answers with the widget state plus
     * whether the request was made. Always answers itself, hence {@code true}: the caller must not send its own reply. */
    public static boolean pinWidget(Context ctx, JSONObject payload, WidgetReply reply) throws Exception {
        String kind = payload.optString("kind");
        boolean requested = false;
        Class<?> klass = AppWidgetHelper.widgetClassForKind(kind);
        // Below API 26, or for an unknown kind, no request is made and the reply carries
        // pinRequested false.
        if (klass != null && Build.VERSION.SDK_INT >= 26) {
            AppWidgetManager awm = ctx.getSystemService(AppWidgetManager.class);
            if (awm != null && awm.isRequestPinAppWidgetSupported()) {
                // This broadcast goes to the widget class once the launcher has added the widget,
                // carrying the requested options.
                Intent added = new Intent(ctx, klass).setAction("com.evdavan.app.widgets.PINNED");
                JSONObject options = payload.optJSONObject("options");
                if (options != null) {
                    added.putExtra("dadras_options", options.toString());
                }
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // kind.hashCode() gives one PendingIntent per kind. A second request for the same
                // kind replaces the earlier extras because of FLAG_UPDATE_CURRENT.
                PendingIntent callback = PendingIntent.getBroadcast(ctx, kind.hashCode(), added, flags);
                requested = awm.requestPinAppWidget(new ComponentName(ctx, klass), null, callback);
            }
        }
        reply.onReply(AppWidgetHelper.widgetStateJson(ctx).put("pinRequested", requested).put("pinKind", kind).toString());
        return true;
    }

    public static void sendState(Context ctx, WidgetReply reply) {
        try {
            reply.onReply(AppWidgetHelper.widgetStateJson(ctx).toString());
        } catch (Exception e) {
            // No reply is sent when the state cannot be built.
        }
    }
}
