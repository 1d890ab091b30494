package unnamed;

import android.location.GnssMeasurementsEvent;

/**
 * Forwards a measurements event to a GnssMeasurementsEvent.Callback.
 */
public final class GnssCallbacks {

    public static void dispatchMeasurements(GnssMeasurementsEvent.Callback pCallback,
            GnssMeasurementsEvent pEvent) {
        // Forwards synchronously on the calling thread. A null callback throws
        // NullPointerException.
        pCallback.onGnssMeasurementsReceived(pEvent);
    }
}
