/*
 * Returns the Class object of GnssMeasurementsEvent.Callback, typed as a raw Class.
 */
package unnamed;

import android.location.GnssMeasurementsEvent;

/** Returns the GnssMeasurementsEvent.Callback class. */
public final class CallbackClassHolder {

    public static Class getCallbackClass() {
        return GnssMeasurementsEvent.Callback.class;
    }
}
