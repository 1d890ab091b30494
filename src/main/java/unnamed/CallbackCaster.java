/*
 * Casts any object to GnssMeasurementsEvent.Callback; null passes, and any other type throws
 * ClassCastException.
 */
package unnamed;

import android.location.GnssMeasurementsEvent;

/** Casts an object to GnssMeasurementsEvent.Callback. */
public final class CallbackCaster {

    public static GnssMeasurementsEvent.Callback castCallback(Object o) {
        return (GnssMeasurementsEvent.Callback) o;
    }
}
