/*
 * Forwards a list of locations to a LocationListenerCompat one at a time, in list order, through
 * onLocationChanged. The list size is read once before the loop. Each element is cast to Location,
 * so a non-Location element throws ClassCastException after the earlier elements have already been
 * delivered.
 */
package unnamed;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationListenerCompat;

import java.util.List;

public final class LocationListenerDispatcher {

    public static void dispatchLocations(LocationListenerCompat listener, @NonNull List locations) {
        int size = locations.size();
        for (int i = 0; i < size; i++) {
            listener.onLocationChanged((Location) locations.get(i));
        }
    }

    public static void dispatchProviderEnabled(LocationListenerCompat listener, @NonNull String provider) {
    }

    public static void dispatchProviderDisabled(LocationListenerCompat listener, @NonNull String provider) {
    }

    public static void dispatchStatusChanged(LocationListenerCompat listener, @NonNull String provider, int status, @Nullable Bundle extras) {
    }

    public static void dispatchUnusedInt(LocationListenerCompat listener, int flag) {
    }
}
