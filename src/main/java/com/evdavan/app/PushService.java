/*
 * Handles two Firebase events: a new token only sets a flag in private preferences, and a message
 * goes first to an open page through MainActivity and otherwise becomes a system notification that
 * opens the app, at the message's link when it belongs to the site.
 */
package com.evdavan.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.NotificationBuilderFactory;
import unnamed.NotificationChannelFactory;

/** Receives push tokens and messages from Firebase Cloud Messaging. */
public final class PushService extends FirebaseMessagingService {
    public static final String CHANNEL = "dadras_push";

    /** The page re-checks its push subscription at the next sync. */
    @Override
    public void onNewToken(String token) {
        // The token argument itself is not stored; only the token_changed flag is set, and apply
        // writes it without blocking.
        getSharedPreferences("dadras_push", Context.MODE_PRIVATE).edit().putBoolean("token_changed", true).apply();
    }

    /** The open page is told; with no page of the app in front, a notification is posted. */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // When the page took the message nothing is posted, so the user never gets both.
        if (MainActivity.dispatchPushArrived()) return;
        Map<String, String> data = message.getData();
        RemoteMessage.Notification shown = message.getNotification();
        // Title and body come from the notification payload when it has them, else from the data
        // keys; either can end up null.
        String title = shown != null && shown.getTitle() != null ? shown.getTitle() : data.get("title");
        String body = shown != null && shown.getBody() != null ? shown.getBody() : data.get("body");
        String link = data.get("link");
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only links of the app's own site open as they are; any other opens the start page
        if (MainActivity.isDadrasUrl(link)) open.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not reset the user's settings for it, so
        // doing it on every message just makes sure the channel exists.
        manager.createNotificationChannel(NotificationChannelFactory.createNotificationChannel(
                CHANNEL, "اعلان\u200cهای دادرس", NotificationManager.IMPORTANCE_DEFAULT));
        // The same id serves as notification id and PendingIntent request code, so each message
        // gets its own notification and its own PendingIntent instead of replacing an earlier
        // one's intent.
        int id = (int) System.currentTimeMillis();
        // From API 31 a PendingIntent must declare mutability, hence FLAG_IMMUTABLE; autoCancel
        // removes the notification once it is tapped.
        manager.notify(id, NotificationBuilderFactory.createNotificationBuilder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
