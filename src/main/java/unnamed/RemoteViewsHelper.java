/*
 * Creates a size-responsive RemoteViews from a raw map, which the platform expects to map SizeF
 * keys to RemoteViews layouts.
 */
package unnamed;

import android.widget.RemoteViews;

import java.util.Map;

public final class RemoteViewsHelper {
    public static RemoteViews createRemoteViews(Map sizedRemoteViews) {
        return new RemoteViews(sizedRemoteViews);
    }
}
