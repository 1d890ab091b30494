package unnamed;

import android.os.OutcomeReceiver;

/** Deliver exception to an OutcomeReceiver. */
public final class OutcomeErrorDelivery {

    public static void deliverError(OutcomeReceiver outcomeReceiver, Throwable th) {
        // Calls onError synchronously on the caller's thread; a null receiver throws.
        outcomeReceiver.onError(th);
    }
}
