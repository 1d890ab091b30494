package unnamed;

import android.location.GnssMeasurementsEvent;

/**
 * Forwards a status change to a GnssMeasurementsEvent.Callback.
 */
public final class GnssStatusCallbacks {

    public static void dispatchStatusChanged(GnssMeasurementsEvent.Callback pCallback, int pStatus) {
        // pStatus is passed unchanged to onStatusChanged on the calling thread.
        pCallback.onStatusChanged(pStatus);
    }
}
