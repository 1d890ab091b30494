/*
 * Creates a Notification.Builder bound to the given context and channel id; this constructor
 * exists from API 26 onward.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilderFactory {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
