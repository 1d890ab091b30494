package unnamed;

import android.os.OutcomeReceiver;

/** Deliver result to an OutcomeReceiver. */
public final class OutcomeResultDelivery {

    public static void deliverResult(OutcomeReceiver outcomeReceiver, Object o) {
        // Calls onResult synchronously on the caller's thread; a null receiver throws.
        outcomeReceiver.onResult(o);
    }
}
