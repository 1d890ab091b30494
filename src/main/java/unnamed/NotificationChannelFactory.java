/*
 * Creates a NotificationChannel, passing the id, the user-visible name and the importance level
 * straight to the platform constructor.
 */
package unnamed;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
